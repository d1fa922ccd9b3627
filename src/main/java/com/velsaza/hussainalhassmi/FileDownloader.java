/*
 * Queues every start request on one worker thread, so downloads run one at a time in the order
 * they arrived. A CANCEL is recorded at once on the main thread so that it reaches a download
 * already running. Every request, CANCEL included, ends with stopSelf(startId) on the worker.
 * Results go out through LocalBroadcastManager, so only receivers in the same process hear them.
 */
package com.velsaza.hussainalhassmi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP or HTTPS, one download after another on a worker
 * thread, writing to TO_PATH + ".tmp" until done. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR, each carrying the extras of the request. The CANCEL action cancels the
 * downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends Service
{
    /**
     * Holds the latest cancel TIMESTAMP for each FROM_URI. The main thread writes it and the
     * worker reads it between chunks, hence a concurrent map. Entries are overwritten but never
     * removed.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // Recorded here and not in the queued task, because a queued task would wait behind the
        // very download it is meant to stop.
        if ("com.example.app.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            cancelTimes.put(intent.getStringExtra("com.example.app.extra.FROM_URI"),
                    intent.getLongExtra("com.example.app.extra.TIMESTAMP", 0));
        }
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (!"com.example.app.FileDownloader.action.CANCEL".equals(intent.getAction()))
                {
                    download(intent);
                }
                // Runs after every earlier request, so only the last one stops the service.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * A download is cancelled when a CANCEL for its URL carries a TIMESTAMP at or after its own.
     * Example: a request at 100 is stopped by a cancel at 150, but a later request at 200 is not.
     * A missing TIMESTAMP reads as 0.
     */
    private boolean isCancelled(String url, long timestamp)
    {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String name)
    {
        // putExtras copies every request extra, so each broadcast carries FROM_URI, TO_PATH and
        // the rest. The DEFAULT category lets filters that list it match.
        Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request)
    {
        String url = request.getStringExtra("com.example.app.extra.FROM_URI");
        long timestamp = request.getLongExtra("com.example.app.extra.TIMESTAMP", 0);
        File file = new File(request.getStringExtra("com.example.app.extra.TO_PATH"));
        File temp = new File(file.getPath() + ".tmp");
        // An existing file counts as done without any network access unless OVERWRITE is set, and
        // no DOWNLOADING broadcast is sent in that case.
        if (file.exists() && !request.getBooleanExtra("com.example.app.extra.OVERWRITE", false))
        {
            broadcast(request, "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            broadcast(request, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 passes. The IOException message starts with the code, for example "404 Not
            // Found: " followed by the URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Anything after ';' is dropped before comparing, so "audio/mpeg; charset=x" matches
            // an entry "audio/mpeg". The comparison is exact and case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                throw new IOException("Unacceptable type " + type + ": " + url);
            }
            // This is -1 when the server sends no length, and it goes out as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLength();
            long done = 0;
            // Starts at 0, so the first chunk always sends a PROGRESS broadcast.
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked each time a read returns data. A cancel therefore takes effect only
                    // when another chunk arrives; after the last chunk it no longer stops the
                    // download.
                    if (isCancelled(url, timestamp))
                    {
                        // Closing and deleting here leaves no partial .tmp behind; the finally
                        // block still disconnects.
                        out.close();
                        temp.delete();
                        broadcast(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress broadcasts a second.
                    if (System.currentTimeMillis() - lastProgress >= 500)
                    {
                        lastProgress = System.currentTimeMillis();
                        // These extras stay on the request, so a later DOWNLOADED or ERROR
                        // broadcast also carries the last progress values.
                        request.putExtra("com.example.app.extra.PROGRESS_BYTES", done);
                        request.putExtra("com.example.app.extra.TOTAL_BYTES", total);
                        broadcast(request, "PROGRESS");
                    }
                }
            }
            // TO_PATH only ever holds a whole file: the old file is removed first, then the
            // finished .tmp is renamed onto it. A failure of either step becomes an ERROR.
            if ((file.exists() && !file.delete()) || !temp.renameTo(file))
            {
                throw new IOException("Unable to write " + file);
            }
            broadcast(request, "DOWNLOADED");
        }
        catch (IOException e)
        {
            // Any IOException, including a malformed URL or a failed rename, removes the partial
            // file before ERROR is broadcast.
            temp.delete();
            request.putExtra("com.example.app.extra.ERROR_MESSAGE", e.getMessage());
            broadcast(request, "ERROR");
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
