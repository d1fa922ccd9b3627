/*
 * Runs in the foreground and writes the map that AudioCacheService holds under the file name; the
 * map is never read from disk here.
 */
package com.velsaza.hussainalhassmi;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to the cache file FILENAME. Answers SAVED,
 * CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheFileService
{
    public AudioCacheSaver()
    {
        super("com.example.app.AudioCacheSaver", true);
    }

    @Override
    String handle(Intent intent) throws IOException
    {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A name with no registered map ends as ERROR through the base class.
        if (map == null)
        {
            throw new IOException("No cache registered as " + filename);
        }
        map.save(this, filename);
        return "SAVED";
    }
}
