/*
 * Holds cache entries in an access-ordered LinkedHashMap, so every get or put moves an entry to
 * the end and the first entry is always the least recently used. Each put that takes the count
 * past maxSize evicts that first entry and deletes its file on a FileDeleter, reporting the result
 * to deleteListener. The setters create a default entry through item(), and every public method
 * locks the map. load and save convert between the map and its tab-separated text file.
 */
package com.velsaza.hussainalhassmi;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URL, at most size of them. When an entry has to go to keep
 * within the size, the least recently used one goes, with its downloaded file.
 * The cache file holds one line per entry: URL, state, size, downloaded flag, file path and temp
 * path, separated by tabs.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String url, String file, boolean done);
    }

    /**
     * With maxSize 0, any entry put into EMPTY is evicted at once, so it never holds entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int maxSize;
    /**
     * The third constructor argument, true, selects access order; with insertion order, reading an
     * entry would not protect it from eviction.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // Called by put after each insertion. Example with maxSize 2: put A, put B, get A, put
            // C leaves the order B, A, C, so B is removed.
            if (size() <= maxSize)
            {
                return false;
            }
            final String url = eldest.getKey();
            final String path = eldest.getValue().filePath;
            // The file is deleted only for entries marked downloaded whose file still exists; the
            // entry itself is dropped either way.
            if (eldest.getValue().downloaded && new File(path).exists())
            {
                new FileDeleter(new FileDeleter.DeleteCallback()
                {
                    @Override
                    public void onDeleted(boolean success)
                    {
                        if (deleteListener != null)
                        {
                            deleteListener.onDeleted(url, path, success);
                        }
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The audio files are kept in the app's temporary folder, which needs no Context.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * filePath is computed before the put, while the URL is still untracked, so getFilePath
     * returns the hashed name; the put itself can evict another entry.
     */
    private CacheItem item(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem();
            item.filePath = getFilePath(url);
            items.put(url, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String url)
    {
        // get also counts as a use, so merely reading an entry's status moves it away from
        // eviction.
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url)
    {
        return getItem(url).status;
    }

    public synchronized void setStatus(String url, CacheItem.CacheState status)
    {
        CacheItem item = item(url);
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void updateItem(String url, int size, CacheItem.CacheState status)
    {
        item(url).size = size;
        setStatus(url, status);
    }

    public synchronized void setSize(String url, int size)
    {
        item(url).size = size;
    }

    public synchronized void setFlag(String url, boolean flag)
    {
        item(url).downloaded = flag;
    }

    public synchronized void setFilePath(String url, String path)
    {
        item(url).filePath = path;
    }

    public synchronized void setTempPath(String url, String path)
    {
        item(url).tempPath = path;
    }

    public synchronized boolean isTracked(String url)
    {
        return items.containsKey(url);
    }

    public synchronized boolean isInCache(String url)
    {
        return getItem(url).downloaded;
    }

    /**
     * The entry's file, or for a URL not yet tracked the file it would get: a hash of the URL and
     * its last path segment, in getDirectory().
     */
    public synchronized String getFilePath(String url)
    {
        CacheItem item = items.get(url);
        if (item != null)
        {
            return item.filePath;
        }
        String name = Uri.parse(url).getLastPathSegment();
        name = Integer.toHexString(url.hashCode()) + (name != null ? "-" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * FileDownloader writes a download to this file first.
     */
    public synchronized String getTempPath(String url)
    {
        // For a tracked URL this is the entry's filePath plus .tmp, not its tempPath field.
        return getFilePath(url) + ".tmp";
    }

    /**
     * The URL whose entry keeps its file at the given path, or "" if there is none.
     */
    public synchronized String getCacheKey(String file)
    {
        // This is a linear scan in which iterating does not reorder the map, and the first entry
        // with an equal path wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (entry.getValue().filePath.equals(file))
            {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Takes the other map's entries: those this map lacks, and those whose file is downloaded.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                // Entries from other are put in as the same objects, not copies. A downloaded one
                // replaces ours, and each put can evict this map's least recently used entry.
                if (entry.getValue().downloaded || !items.containsKey(entry.getKey()))
                {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads the cache file from the app's files folder; FileNotFoundException when there is none.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        // The map gets no DeleteListener, so if the file has more lines than the default size, the
        // oldest entries' downloaded files are deleted during loading and nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // The limit -1 keeps trailing empty fields, so a line whose temp path is empty
                // still has six fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6)
                {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = new CacheItem();
                // A bad state name or number throws IllegalArgumentException
                // (NumberFormatException is one), which the catch below rethrows as IOException so
                // callers see one failure type.
                item.status = CacheItem.CacheState.valueOf(fields[1]);
                item.size = Integer.parseInt(fields[2]);
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.filePath = fields[4];
                item.tempPath = fields[5];
                // Lines are put in file order, and save writes the least recently used entry
                // first, so the eviction order survives a save and load.
                map.items.put(fields[0], item);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return map;
    }

    public synchronized void save(Context context, String filename) throws IOException
    {
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // A null path is written as the text null and comes back from load as that text.
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.size + "\t" + item.downloaded
                        + "\t" + item.filePath + "\t" + item.tempPath + "\n");
            }
        }
    }
}
