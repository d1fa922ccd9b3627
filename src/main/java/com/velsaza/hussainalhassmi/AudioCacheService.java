/*
 * Runs an Android service that can be both bound and started. It keeps a current AudioCacheMap of
 * downloaded audio files and starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Four inner receivers, registered in onCreate, handle the
 * local-broadcast replies from those services. Maps are passed to the saver and loader through the
 * static cacheMaps registry, keyed by cache file name. Each item status change is re-broadcast and
 * stamps lastChangeTime, which saveIfChanged compares with lastSaveTime. The receivers keep a
 * foreground notification up while foregroundCount is above zero and save changed state when it
 * reaches zero.
 */
package com.velsaza.hussainalhassmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheController methods below act on currentCache. When currentCache is null, as it is
 * after onDestroy, they return empty values such as false, an empty string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy. It stays
     * null until the first putCache, and getCache returns null until then. ConcurrentHashMap
     * rejects null keys and values, which is why putCache filters them out first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file that backs currentCache. It is empty until setCurrentFile picks one, and
     * setCurrentFile merges the current entries into the first file chosen. downloadFile and
     * cancelDownload put this name in their intents as AUDIO_CACHE_FILENAME, so replies can be
     * matched even after the current file has changed.
     */
    private String cacheFileName = "";
    /**
     * Set by each status change and after each load or merge. hasChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Only the saver's SAVED reply sets this, and it copies saveStartTime rather than the reply
     * time. Example: a save starts at 100, a status changes at 105, and SAVED arrives at 110.
     * lastSaveTime becomes 100, which is below 105, so the map still counts as changed.
     */
    private long lastSaveTime;
    /**
     * Taken just before the saver service is started, so it marks the state that save captured.
     */
    private long saveStartTime;
    /**
     * Number of outstanding foreground requests. Each showForeground call adds one, and the end of
     * each pending download subtracts one. It is clamped at zero, and stopForeground is called
     * when it gets there.
     */
    private int foregroundCount;
    /**
     * Attached to every map this service owns, so deletions performed by a map are reported as
     * DELETED broadcasts, or as ERROR broadcasts when they fail.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String url, String file, boolean done)
        {
            // A false done means the file could not be removed. The error message is formatted
            // from a string resource using the file path.
            if (done)
            {
                broadcastDeleted(url, file);
            }
            else
            {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, file));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so deleteListener is already set when this line
     * runs. Moving this field above deleteListener would hand the map a null listener. onCreate
     * replaces the map only when it is null or EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Attached to currentCache in onCreate, switchCache and the loader receiver, so every status
     * change made through the map ends up here.
     */
    private StatusListener statusListener  = new StatusListener()
    {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status)
        {
            // Stamping the time here is what lets saveIfChanged, and SAVE_CACHE with
            // ONLY_IF_CHANGED, tell that something needs writing.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", status.name());
            intent.putExtra("com.example.app.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
            {
                externalListener.onStatusChanged(url, status);
            }
        }
    };
    private StatusListener externalListener;

    /**
     * Name of the file whose save is in flight, or empty when none is. startSaving refuses a
     * second save with the same name while this is set. The saver receiver clears it on a SAVED,
     * CANCELLED or ERROR reply whose name matches.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the file whose plain load is in flight, or empty. startLoading skips a name equal to
     * this one. Merge loads started by loadAndMerge do not set it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * A file to load once the running save reports back. The saver receiver starts loading it on
     * any matching reply, and startLoading clears it when it starts that same name.
     */
    private String queuedFileName = "";

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URLs whose downloads this service started and has not yet seen finish. It is reset to null
     * whenever it becomes empty, so isPending checks for null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused: progress updates overwrite its content text and progress on each
     * build.
     */
    private NotificationCompat.Builder notificationBuilder;

    /* package */ android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static because the field initializer of currentCache calls it before the instance is fully
     * constructed. Every map created here gets this size.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call adds one to foregroundCount, so it must be balanced by a decrement on every exit.
     * The notification id is the same one that progress updates post to, so those updates replace
     * this notification.
     */
    private void showForeground(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save start counts as
     * already saved.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. It is ongoing and
     * alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each bind returns a new LocalBinder that wraps this instance, so clients call the controller
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * broadcastManager must be set before the receivers are registered, and the notification
     * channel must exist before any notification is posted. That is why both come first.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // ConnectivityChecker gets the application context here. downloadFile and deleteCache
        // query it before doing any network-related work.
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel, hidden on the lock screen and without a badge, lights or
            // vibration, so download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when it was cleared or left as the EMPTY sentinel. The constructor
        // takes only the delete listener, so the status listener is attached separately on the
        // next line.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy sets the field
        // back to null after unregistering. This prevents double registration on the same
        // instance.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Each filter takes the DEFAULT category because the replies this service handles are
            // sent with that category.
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The in-flight name is reset so that the equals checks in startSaving and in the
                // saver receiver start from "nothing in progress".
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply can touch the state that is torn down next.
     * saveIfChanged must run while currentCache is still set: startSaving registers the map in the
     * static registry, where it survives this instance. The reply to that save is no longer
     * received by this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (currentCache != null)
        {
            // Listeners are detached from the current map and from every registered map, so maps
            // kept in the static registry stop calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        if (cacheMaps != null)
        {
            for (AudioCacheMap map : cacheMaps.values())
            {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing. START_NOT_STICKY means the
     * system does not recreate the service for these commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START"))
        {
            // Nothing to do right now.
        }

        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && cacheFileName != null && cacheFileName.length() > 0)
            {
                filename = cacheFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs unconditionally. With it, the save runs only
            // when a change is newer than the last confirmed save.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        }

        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && cacheFileName != null && cacheFileName.length() > 0)
            {
                filename = cacheFileName;
            }
            // startLoading ignores an empty name and a name that is already loading.
            startLoading(filename);
        }

        else if (action.equals("com.example.app.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }

        else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            // These extras map directly onto the parameters of downloadFile.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, pendingIntent);
        }

        else if (action.equals("com.example.app.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
            // The boolean result of deleteCache is not available to a started-service caller. The
            // outcome reaches listeners only through the DELETED or ERROR broadcasts.
            deleteCache(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * A null or empty key is ignored. A null map removes the entry, which gives callers a way to
     * unregister a name.
     */
    public static void putCache(String key, AudioCacheMap map)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(key, map);
                }
                else
                {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, an unknown key or a registry that was never created.
     */
    public static AudioCacheMap getCache(String key)
    {
        if (key != null && key.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Stores a "notfound_" flag for the key in this service's private preferences. loadAndMerge
     * reads it and skips starting a merge load for that file. Nothing in this class clears the
     * flag.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * If no map is registered under this name, an empty map (the current one when merging) is
     * registered and filled by a load.
     * The loader's LOADED reply then calls this method again with merging on. If a map is
     * registered, it gets this service's listeners and, when asked, the current entries.
     */
    private void switchCache(String filename, boolean mergeCurrent)
    {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null)
        {
            // When merging, the current map itself is registered under the new name, so entries
            // gathered before the switch are carried into it. Otherwise a fresh map is used.
            currentCache = mergeCurrent && currentCache != null ? currentCache : new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            putCache(filename, currentCache);
            // The loader's reply is matched against cacheFileName, which is assigned at the end of
            // this method.
            startLoading(filename);
        }
        else
        {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (mergeCurrent && currentCache != null)
            {
                // This guard prevents merging a map into itself when the registered map is already
                // the current one.
                if (newMap != currentCache)
                {
                    // Copies the current map's entries into the registered map, which then becomes
                    // current.
                    newMap.mergeFrom(currentCache);
                }
            }
            currentCache = newMap;
        }

        // Set on both branches, so cacheFileName always names the map that just became current.
        cacheFileName = filename;
    }

    /**
     * Writes the current map under cacheFileName. Nothing happens when no file name is set or when
     * a save of that name is already running.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSaving(cacheFileName, currentCache);
        }
    }

    /* package */ final void broadcastLoaded(String filename)
    {
        // Sent for both plain loads and merge loads, and tells local listeners which file was
        // loaded.
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final boolean isPending(String url)
    {
        // False for a null URL and when no download is pending at all.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /* package */ final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE and no ERROR_MESSAGE mark a generic error that is not tied to any URL.
        intent.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastErrorMessage(String url, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries a readable message together with the URL it concerns. deleteListener and
        // deleteCache use it for failed deletions.
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.app.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastDownloaded(String url, String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", url);
        intent.putExtra("com.example.app.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds the file already on disk and overwrite
     * was not requested.
     */
    private void broadcastAlreadyInCache(String url, String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", url);
        intent.putExtra("com.example.app.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ final void broadcastDeleted(String url, String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", url);
        intent.putExtra("com.example.app.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void addPending(String url)
    {
        if (pendingDownloads == null)
        {
            // The set is created lazily. Adding a URL that is already present has no effect, so
            // the DOWNLOADING reply may add a URL that downloadFile has already added.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns the directory where the current cache's files are stored.
     * @return the cache directory, or an empty string if there is no current cache.
     */
    public final String getCacheDirectory()
    {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Makes the cache kept under the given file name the current one, saving the previous one first.
     * @param filename the file name of the cache to use
     */
    public final void setCurrentFile(String filename)
    {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                // Switching to the file that is already current does nothing and triggers no save.
                if (filename.equals(cacheFileName))
                {
                    return;
                }

                // When no file has been chosen yet, nothing is saved, and the current entries are
                // merged into the first named file. Example: URLs downloaded before any file was
                // set are kept in that file's map.
                if (cacheFileName == null || cacheFileName.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }

                // The outgoing map stays registered under its old name, so a later switch back
                // finds it through getCache without reloading. It is then saved under that name.
                putCache(cacheFileName, currentCache);
                saveCache(cacheFileName);
            }
            // Also reached directly when currentCache is null. An already registered map for the
            // new name is reused as is; otherwise a fresh map is created and loaded.
            switchCache(filename, false);
        }
    }

    /**
     * Like the other controller setters below, this silently does nothing when there is no current
     * map.
     */
    @Override
    public final void setItemStatus(String url, CacheItem.CacheState status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(url, status);
        }
    }

    @Override
    public final void updateItem(String url, int size, CacheItem.CacheState status)
    {
        if (currentCache != null)
        {
            currentCache.updateItem(url, size, status);
        }
    }

    @Override
    public final void setItemSize(String url, int size)
    {
        if (currentCache != null)
        {
            currentCache.setSize(url, size);
        }
    }

    @Override
    public final void setItemFlag(String url, boolean flag)
    {
        if (currentCache != null)
        {
            currentCache.setFlag(url, flag);
        }
    }

    /**
     * Always saves the current map, and is skipped by startSaving while a save under the same name
     * is running.
     */
    private void saveCache(String filename)
    {
        startSaving(filename, currentCache);
    }

    /**
     * Starts the loader for another file with MERGE_AND_DELETE. The loader receiver then merges
     * the current entries into the loaded map and deletes that file. A file flagged by
     * markNotFound is skipped, as is the current file.
     */
    @Override
    public final void loadAndMerge(String filename)
    {
        if (filename.length() > 0)
        {
            boolean loadIntoCache;
            if (filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                // Missing preferences count as "not flagged", so the load is attempted.
                loadIntoCache = (prefs == null || !prefs.getBoolean("notfound_" + filename, false));
            }
            else
            {
                loadIntoCache = false;
            }

            if (loadIntoCache && !filename.equals(cacheFileName))
            {
                // A merge load uses startService and does not set loadingFileName, so it does not
                // block a plain load of the same name.
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", filename);
                intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Only the file name travels in the intent, which is why the map is registered under that name
     * just before the saver starts. A second request for the name already being saved is dropped
     * rather than queued.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra("com.example.app.extra.FILENAME", filename);
            // Name and start time are recorded before the service starts, because the SAVED reply
            // is matched against them.
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // below that.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Only the file name is sent. A repeated request for the name already loading is dropped.
     */
    final void startLoading(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                // Clearing the queued name here keeps the saver receiver from starting the same
                // load a second time.
                if (filename.equals(queuedFileName))
                {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply counts when its AUDIO_CACHE_FILENAME equals the
     * current file or when the current map tracks the URL. The CANCELLED and ERROR branches also
     * accept URLs that are still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String keyFile = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile;
            // A reply without a cache file name never counts as current. Example: a download
            // started under "a", then setCurrentFile("b") ran; the reply still carries "a", so it
            // is matched only if "b"'s map tracks the URL.
            if (keyFile != null && keyFile.equals(cacheFileName))
            {
                isCurrentFile = true;
            }
            else
            {
                isCurrentFile = false;
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra("com.example.app.extra.FROM_URI");
                // Marks the item as downloading, records it as pending so a repeated downloadFile
                // call returns early, and re-broadcasts the event with the destination path.
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || currentCache.isTracked(fromURI)))
                {
                    String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    currentCache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromURI);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.app.extra.FROM_URI", fromURI);
                    downloadingIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (isCurrentFile || currentCache.isTracked(fromURI))
                    {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The flag is set before the status change, so listeners triggered by the
                        // DOWNLOADED status already see it.
                        currentCache.setFlag(fromURI, true);
                        currentCache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

                        // When the download is handed to the updater below, its reply plays and
                        // reports it.
                        boolean forwarded = !isCurrentFile && keyFile != null && !keyFile.isEmpty() && toPath != null && !toPath.isEmpty();
                        // AUTOPLAY and AUTOPLAY_INTENT are read from this reply's extras.
                        boolean autoplay = !forwarded && intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    // A cancelled PendingIntent is ignored and nothing is played.
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // The autoplay intent was cancelled; nothing to play.
                                }
                            }
                        }

                        // Computed before the removal below, because isPending would return false
                        // afterwards.
                        boolean downloadIsPending = isCurrentFile || isPending(fromURI);
                        // The set goes back to null when emptied, which keeps the null checks in
                        // isPending and addPending meaningful.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // Forwarded downloads get their DOWNLOADED broadcast from the updater
                        // receiver instead, so listeners hear about each download once.
                        if (!forwarded)
                        {
                            broadcastDownloaded(fromURI, toPath);
                        }
                        // Only pending downloads decrement, which balances the showForeground call
                        // made in downloadFile. Example: with two downloads running the count is
                        // 2; the first completion leaves 1, and the second reaches 0, saves
                        // changes and removes the notification.
                        if (downloadIsPending)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so let AudioCacheUpdater record it there.
                    if (!isCurrentFile)
                    {
                        // This also runs when the current map tracks the URL. Such a download is
                        // then recorded both in the current map above and in its own file by the
                        // updater.
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // A download started before any file was set carries an empty name, so it
                        // is not forwarded.
                        if (keyFile != null && !keyFile.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // The updater gets all of this reply's extras, including AUTOPLAY
                                // and AUTOPLAY_INTENT. The cache file name, KEY and PATH are then
                                // set explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", keyFile);
                            updateIntent.putExtra("com.example.app.extra.KEY", fromURI);
                            updateIntent.putExtra("com.example.app.extra.PATH", toPath);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURI = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || currentCache.isTracked(fromURI)))
                {
                    long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    // The notification shows only the last path segment. '\\' is tried only when
                    // there is no '/'. Example: "/data/files/a.mp3" shows "a.mp3", and a path
                    // without separators is shown whole.
                    String filename = "";
                    if (toPath != null)
                    {
                        filename = toPath;
                        int separator = filename.lastIndexOf('/');
                        if (separator < 0)
                        {
                            separator = filename.lastIndexOf('\\');
                        }
                        if (separator >= 0)
                        {
                            filename = filename.substring(separator + 1);
                        }

                    }

                    // The progress bar is determinate and uses total and current bytes as its
                    // maximum and value.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posting with the foreground notification id updates that notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || currentCache.isTracked(fromURI) || isPending(fromURI)))
                {
                    // A download still pending after a switch to a file that does not track it
                    // only clears its pending state.
                    if (isCurrentFile || currentCache.isTracked(fromURI))
                    {
                        currentCache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                    }
                    // Taken before removal, for the same reason as in the DOWNLOADED branch.
                    boolean downloadIsPending = isCurrentFile || isPending(fromURI);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    if (downloadIsPending)
                    {
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || currentCache.isTracked(fromURI) || isPending(fromURI)))
                {
                    // A download still pending after a switch to a file that does not track it
                    // only clears its pending state.
                    if (isCurrentFile || currentCache.isTracked(fromURI))
                    {
                        currentCache.setStatus(fromURI, CacheItem.CacheState.ERROR);
                    }
                    // A non-empty message is broadcast without a FILE extra. Otherwise the generic
                    // error with an empty FILE is sent.
                    String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Releases the foreground request as the other end states do, so a failed
                    // download does not keep the notification up.
                    boolean downloadIsPending = isCurrentFile || isPending(fromURI);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    if (downloadIsPending)
                    {
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply whose FILENAME matches savingFileName is
     * handled, so replies for other saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // This timestamp is what hasChangedSinceSave compares with, so only a
                    // confirmed save counts as saved, and changes made while it ran do not.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.app.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared so that a later save of the same name is no longer blocked.
                    savingFileName = "";
                    // The queued load starts after a save ends for any reason, so it never
                    // overlaps the save.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // lastSaveTime is left unchanged here, so hasChangedSinceSave stays true and
                    // the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // A failed save also leaves lastSaveTime unchanged, so the changes remain
                    // pending.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply with MERGE_AND_DELETE comes from
     * loadAndMerge; one without it comes from startLoading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        boolean merged = false;
                        // A merge of the current file into itself is ignored.
                        if (filename != null && filename.length() > 0 && !filename.equals(cacheFileName))
                        {
                            // The loaded map must be registered under the merged file name. If it
                            // is not, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null)
                            {
                                if (cacheMap != null)
                                {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != currentCache && currentCache != null)
                                    {
                                        // The current entries are copied into the loaded map,
                                        // which then replaces currentCache under the current file
                                        // name. Example: current "b" and merged "a" give a's
                                        // entries plus b's, registered as "b"; the registration as
                                        // "a" is dropped below.
                                        cacheMap.mergeFrom(currentCache);
                                    }
                                    currentCache = cacheMap;
                                    putCache(cacheFileName, currentCache);
                                }

                                // Delete the file we've just loaded from.
                                File file = getFileStreamPath(filename);
                                // The deletion runs through FileDeleter, and its callback ignores
                                // the result.
                                final String filePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleted(boolean success)
                                        {
                                        }
                                    });
                                    deleter.execute(filePath);
                                }

                                // The file has been merged, so it must not be loaded again.
                                markNotFound(AudioCacheService.this, filename);
                                // The merged name's registry entry is removed, so getCache no
                                // longer returns the map under the old name.
                                if (filename != null && filename.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }

                        if (merged)
                        {
                            // The merged map has not been written under the current name yet, so
                            // it is marked as changed for the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain load is applied only while its file is still current. A load for
                        // a file that was switched away from is ignored.
                        if (filename.equals(cacheFileName))
                        {
                            // When a map is registered under this name, as switchCache does before
                            // loading, this takes switchCache's second branch. That branch
                            // attaches the listeners, merges the current entries and makes the map
                            // current.
                            switchCache(filename, true);
                            if (filename.equals(queuedFileName))
                            {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFileName is cleared only after the load has been applied, so
                            // startLoading skips this name until then.
                            loadingFileName = "";
                        }
                    }
                }
            }

            else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge, a missing file is remembered, so loadAndMerge does not ask for it
                // again. For a plain load, a generic error is sent, and only when the name is the
                // one loading.
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (merge)
                {
                    // No cache file to merge or delete; remember that this file has no cache file.
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // Merge errors produce no broadcast and do not flag the file, so a later
                // loadAndMerge tries it again.
                if (!merge)
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that the DOWNLOADED branch forwarded to
     * another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    // Autoplay happens here because the DOWNLOADED branch skipped it for forwarded
                    // downloads.
                    boolean play = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (play)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // The autoplay intent was cancelled; nothing to play.
                            }
                        }
                    }

                    // The URL is still pending only when the current map did not track it. In that
                    // case the DOWNLOADED branch did not release it, so this branch releases the
                    // foreground request.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Sent even when not pending, so each forwarded download is reported once.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                // Cancelled or failed updates only release a pending foreground request, and no
                // broadcast is sent.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Shorthand that does not overwrite, does not autoplay and has no autoplay intent.
     */
    @Override
    public final boolean downloadFile(String url)
    {
        return downloadFile(url, false, false, null);
    }

    @Override
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URL that is already pending counts as success without a second notification or count,
        // so foregroundCount is not inflated.
        if (isPending(url))
        {
            return true;
        }

        // The foreground request is counted before any check, so every exit below either hands it
        // to a pending download or decrements it.
        showForeground(getNotificationBuilder().setContentText("").build());
        if (currentCache != null && url != null && url.length() > 0)
        {
            // An entry whose file is missing on disk falls through and is downloaded again.
            if (!overwrite && currentCache.isInCache(url))
            {
                String path = currentCache.getFilePath(url);
                if (new File(path).exists())
                {
                    // Ending as READY here skips saveIfChanged, unlike the receivers' end paths.
                    currentCache.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Being offline, or having an empty URL or no current map, all reach the failure path
            // at the end.
            if (ConnectivityChecker.isConnected())
            {
                currentCache.setStatus(url, CacheItem.CacheState.QUEUED);
                // The cache directory is created before the download is queued. The temporary path
                // is recorded in the map, and TO_PATH names the final file.
                new File(currentCache.getDirectory()).mkdirs();
                String tempPath = currentCache.getTempPath(url);
                currentCache.setTempPath(url, tempPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", url);
                intent.putExtra("com.example.app.extra.TO_PATH", currentCache.getFilePath(url));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // The cache file name lets the downloader's replies be matched to the right map
                // after a switch.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.app.extra.OVERWRITE", false);
                ArrayList<String> bad = new ArrayList<>();
                // HTML responses are listed as unacceptable.
                bad.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", bad);
                startService(intent);
                // Marked pending only after the downloader has been started. The later DOWNLOADING
                // reply adds it again, which has no effect.
                addPending(url);
                return true;
            }
        }

        // Example: offline with nothing else pending, the count goes from 1 to 0, the notification
        // is removed, and the method returns false.
        foregroundCount--;
        if (foregroundCount <= 0)
        {
            foregroundCount = 0;
            stopForeground(true);
        }
        return false;
    }

    @Override
    public final void cancelDownload(String url)
    {
        if (currentCache != null)
        {
            if (url != null && url.length() > 0)
            {
                CacheItem.CacheState status = currentCache.getStatus(url);
                // Only queued or running downloads are cancelled. The downloader's CANCELLED reply
                // then updates the status and the foreground count.
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.app.extra.FROM_URI", url);
                    intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                    // Carries the current file name so that the CANCELLED reply counts as current.
                    intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean isInCache(String key)
    {
        if (currentCache != null)
        {
            return currentCache.isInCache(key);
        }
        return false;
    }

    @Override
    public final boolean isTracked(String key)
    {
        if (currentCache != null)
        {
            return currentCache.isTracked(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key)
    {
        if (currentCache != null)
        {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getCacheKey(String file)
    {
        if (currentCache != null)
        {
            return currentCache.getCacheKey(file);
        }
        return "";
    }

    @Override
    public final CacheItem getCacheItem(String url)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(url);
        }
        // Returns an empty item rather than null, so callers need no null check.
        return CacheItem.empty();
    }

    @Override
    public final boolean deleteCache(String url)
    {
        if (currentCache != null && url != null && url.length() > 0)
        {
            // Returns false while offline, before the cache is checked.
            boolean notConnected = !ConnectivityChecker.isConnected();
            if (notConnected)
            {
                return false;
            }

            // Returns true for any cached URL even when the deletion is asynchronous or later
            // fails. The outcome arrives as a DELETED or ERROR broadcast.
            if (currentCache.isInCache(url))
            {
                final String path = currentCache.getFilePath(url);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file != null && file.exists())
                    {
                        final String key = url;
                        // The callback clears the flag and resets the status to READY only after
                        // the file is really gone. A failed deletion leaves the entry unchanged
                        // and reports the path.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public void onDeleted(boolean success)
                            {
                                if (success)
                                {
                                    currentCache.setFlag(key, false);
                                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else
                                {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(key, message);
                                }
                            }
                        });
                        deleter.execute(path);
                    }
                    else
                    {
                        // A file that is already missing is reset quietly, with no DELETED
                        // broadcast.
                        currentCache.setFlag(url, false);
                        currentCache.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
