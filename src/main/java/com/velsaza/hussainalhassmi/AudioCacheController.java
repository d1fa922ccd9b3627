/*
 * Declares what a bound client can do with cached audio entries, which are keyed by URL: change an
 * entry's state, size or downloaded flag, merge a stored cache file, start or cancel downloads,
 * and look entries up by URL or by file path.
 */
package com.velsaza.hussainalhassmi;

import android.app.PendingIntent;

/**
 * What a client that binds AudioCacheService can do with the current cache.
 */
public interface AudioCacheController
{
    void setItemStatus(String url, CacheItem.CacheState status);

    void updateItem(String url, int size, CacheItem.CacheState status);

    void setItemSize(String url, int size);

    void setItemFlag(String url, boolean flag);

    void loadAndMerge(String filename);

    boolean downloadFile(String url);

    boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean isInCache(String key);

    boolean isTracked(String key);

    String getFilePath(String key);

    String getCacheKey(String file);

    CacheItem getCacheItem(String url);

    boolean deleteCache(String url);
}
