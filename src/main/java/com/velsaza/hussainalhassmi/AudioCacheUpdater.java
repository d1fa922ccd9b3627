/*
 * Runs in the foreground, marks one entry downloaded and writes the whole cache back to its file.
 */
package com.velsaza.hussainalhassmi;

import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the
 * registered map, else its file) and saves that cache. Answers SAVED, CANCELLED or ERROR with
 * the intent's extras (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends AudioCacheFileService
{
    public AudioCacheUpdater()
    {
        super("com.example.app.AudioCacheUpdater", true);
    }

    @Override
    String handle(Intent intent) throws IOException
    {
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null)
        {
            // A map read here is not registered with AudioCacheService, so the change reaches only
            // the file, and a missing file ends as ERROR.
            map = AudioCacheMap.load(this, filename);
        }
        map.setFilePath(key, intent.getStringExtra("com.example.app.extra.PATH"));
        map.setFlag(key, true);
        // setStatus notifies the map's statusListener only when the status really changes, and a
        // freshly loaded map has no listener.
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        map.save(this, filename);
        return "SAVED";
    }
}
