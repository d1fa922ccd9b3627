/*
 * Runs each subclass's handle on the IntentService worker thread and turns its result, or the
 * IOException it throws, into the outcome name of a local broadcast. Before IntentService queues
 * the intent, onStartCommand puts foreground services into the foreground. Once the work finishes,
 * onHandleIntent sends the reply.
 */
package com.velsaza.hussainalhassmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * The services that read and write cache files for AudioCacheService. Each handles its intents
 * on a worker thread and answers with the local broadcast "<prefix>.broadcast.<outcome>", which
 * carries the intent's extras back. Those started as foreground services show a notification.
 */
abstract class AudioCacheFileService extends IntentService
{
    private final String prefix;
    private final boolean foreground;

    AudioCacheFileService(String prefix, boolean foreground)
    {
        // The prefix also names the worker thread.
        super(prefix);
        this.prefix = prefix;
        this.foreground = foreground;
    }

    /**
     * Does the work of the intent and returns the outcome's name.
     */
    abstract String handle(Intent intent) throws IOException;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This goes foreground before the intent is queued, and the notification uses the
        // audio_cache channel.
        if (foreground)
        {
            // Its own notification id, apart from AudioCacheService's download notification.
            startForeground(prefix.hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String outcome;
        try
        {
            outcome = handle(intent);
        }
        catch (InterruptedIOException e)
        {
            outcome = "CANCELLED";
        }
        catch (IOException e)
        {
            outcome = "ERROR";
        }
        Intent reply = new Intent(prefix + ".broadcast." + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can tell which file or key the
        // outcome is about.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
