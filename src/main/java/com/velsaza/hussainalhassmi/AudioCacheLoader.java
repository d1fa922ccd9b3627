/*
 * Runs on the worker thread, never in the foreground, and hands the freshly read map to
 * AudioCacheService under the same file name it was read from.
 */
package com.velsaza.hussainalhassmi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService.putCache. Answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheFileService
{
    public AudioCacheLoader()
    {
        super("com.example.app.AudioCacheLoader", false);
    }

    @Override
    String handle(Intent intent) throws IOException
    {
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        // FileNotFoundException is an IOException, so catching it here keeps a missing file from
        // ending as ERROR in the base class.
        try
        {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        }
        catch (FileNotFoundException e)
        {
            return "FILE_NOT_FOUND";
        }
        return "LOADED";
    }
}
