/*
 * Holds the per-URL record that StatusListener reports on. A new item starts READY with size 0,
 * not downloaded, and with both paths empty.
 */
package com.velsaza.hussainalhassmi;

/**
 * One entry of an AudioCacheMap: the state of a URL's download, its size, whether its file is
 * downloaded, and where the file and its partial download are kept.
 */
public class CacheItem
{
    public enum CacheState
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheState status = CacheState.READY;
    public int size;
    public boolean downloaded;
    public String filePath = "";
    public String tempPath = "";

    /**
     * An item for a URL that is not in the cache.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
