/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences, so other components
 * can poll progress through the static getStatus, isLoading, isExpanding and isSaving helpers. A
 * successful load or expansion replaces the static currentPlaylist, which expand and save then
 * read, so those actions need an earlier load or setCurrentPlaylist call. Outcomes go out as local
 * broadcasts. A cancel intent is caught in onStartCommand on the main thread, so it can reach work
 * that is already running.
 */
package com.velsaza.hussainalhassmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598887297_0873ba0912_PlaylistManager
    extends IntentService
{

    /**
     * Every action and broadcast name starts with this prefix; getActionPrefix exposes it so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX = "com.velsaza.hussainalhassmi.Audioplayer_1598887297_0873ba0912.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Preferences file that keeps the last status under the STATUS key, so it outlasts this
     * service instance.
     */
    private static final String PREFS_NAME = "com.velsaza.hussainalhassmi.Audioplayer_1598887297_0873ba0912.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.velsaza.hussainalhassmi.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Resource ids of string arrays read by the expand action; each defaults to 0 when the extra
     * is missing.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when absent, onHandleIntent
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    // the single active playlist, shared between intents
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate because it needs a Context; its broadcasts reach only receivers in this
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander in use are kept here so cancel and onDestroy can flag them from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audioplayer_1598887297_0873ba0912_PlaylistManager()
    {
        super("Audioplayer_1598887297_0873ba0912_PlaylistManager");
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1598887297_0873ba0912_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string comes from name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper w)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_PLAYLIST_STATUS)))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper w)
    {
        return getStatus(w) == PlaylistStatus.EXPANDING;
    }    

    static boolean isLoading(ContextWrapper w)
    {
        // EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
        // during an expansion.
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.LOADING) || 
            (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper w)
    {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.SAVING) || 
            (status == PlaylistStatus.EXPANDING);
    }

    static android.content.Intent createLoadIntent(android.content.Context ctx, String filename)
    {
        // Names this service explicitly, so the intent is delivered here whatever other components
        // declare for the action.
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1598887297_0873ba0912_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes the first test in loadPlaylist's age condition true, so any
        // timestamp is accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 00L); // don't reject if too old
        return i;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }    

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so a save is not flagged cancelled when the
        // service is torn down.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here rather than in onHandleIntent because intents there run one at a time; a
        // queued cancel would only run after the load it targets had finished.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus s)
    {
        // The field is set first, then persisted; commit writes synchronously, so getStatus from
        // another component sees the new value once this returns.
        status = s;
        storeStatus(PREF_PLAYLIST_STATUS, s);        
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts as true so every path that does not reach a successful save ends in ERROR_SAVING:
        // a null playlist, a null or empty filename, or an IOException.
        boolean error = true;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The save also goes through the loader field, which is why onDestroy checks for
            // SAVING before flagging the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after SAVED is stored, so a receiver that checks getStatus sees
                    // SAVED.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns null when the file is missing, a read fails, the data is stale, or the loader
        // was cancelled or failed; in the last two cases the status stays as the caller set it.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before reading, so the age is measured against the
                // moment loading began.
                final long start = System.currentTimeMillis();

                loader.load(this, filename);

                // loaded the playlist data; now get the playlist itself
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with a timestamp 1,000 ms before start and the default max of
                    // 86,400,000, the age is 1,000 and the playlist is FRESH. A timestamp later
                    // than start gives a negative age, which counts as STALE unless the max is 0
                    // or less.
                    final long ageMillis = start - loader.timestamp;

                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch comes before IOException because FileNotFoundException is its
                // subclass; a missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void broadcastError(String filename, String playlistId)
    {        
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell which operation failed and how.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);                
    }

    private void broadcastPlaylistSaved(String filename)
    {        
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);                
    }

    /**
     * Dispatches on the action; IntentService calls this on one worker thread, so the actions
     * never overlap with one another.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {

            if (ACTION_LOAD.equals(intent.getAction())) {
                // LOADING is stored even before the filename is checked, so a bad request briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                boolean error = (filename == null) || ("".equals(filename));
                
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns. Any one of the service flag,
                    // the loader or the expander being cancelled discards even a loaded playlist
                    // and leaves currentPlaylist unchanged.
                    error = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                
                    if (error) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);                
                            }
                        }
                        else {
                            // A null result without cancellation means not found, stale or a read
                            // error; the status extra tells receivers which.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);                
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(intent.getAction())) {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot is taken so a later setCurrentPlaylist cannot change the source
                // partway through the expansion.
                final Playlist source = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                boolean error = true;

                if (source != null) {
                    playlistId = source.id;

                    // All four extras must name existing string-array resources, because
                    // getStringArray below looks up each id.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag set and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;

                    if (!cancelled) {   
                        if (source != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the source's id and title; the other
                                // source fields are copied just below.
                                expander = new Playlist.PlaylistExpander(
                                    source.id,
                                    source.title);
                                if (expander != null) {
                                    String files[] = res.getStringArray(filesResId);
                                    String titles[] = res.getStringArray(titlesResId);
                                    String descriptions[] = res.getStringArray(descriptionsResId);
                                    String types[] = res.getStringArray(typesResId);
                                    {
                                        // Copies these values so the expanded playlist keeps the
                                        // source's author, imageUrl, description and category.
                                        expander.author = source.author;
                                        expander.imageUrl = source.imageUrl;
                                        expander.description = source.description;
                                        expander.category = source.category;
                                    }

                                    // The four arrays are passed together to addTracks, and build
                                    // produces the new playlist.
                                    playlist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    else {
                        // When cancelled before any work starts, this stops at once and skips both
                        // the expansion and the save.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }

                    // Only cancellation of the expander counts at this point; the service-wide
                    // cancelled flag was checked before the expansion.
                    error = (expander != null) && expander.isCancelled();
                    
                    if (error) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)  {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. currentPlaylist is switched
                        // to it just below.
                        AudioService.onPlaylistExpanded(playlist);

                        // let clients know playlist is ready
                        
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);                
                        }

                        // The error flag is reused here to mean that no save was asked for; in
                        // that case the status stays EXPANDED.
                        error = !saveAfterExpanding;

                        if (!error) {
                            // savePlaylist moves the status on to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when no playlist was built without cancellation, for example
                        // when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
        
                }
                else {
                    // With no current playlist there is nothing to expand; playlistId is still
                    // null, so the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(intent.getAction())) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(intent.getAction())) {
                // nothing to do; cancellation is handled in onStartCommand
            }
        }
    }
}
