package com.velsaza.hussainalhassmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlists asynchronously in a
 * service on a separate handler thread.
 */
public class Audioplayer_1598887502_4aa74f3291_PlaylistManager extends IntentService {
    /**
     * Prefs file name and every action string derive from this value, so changing it orphans the
     * stored status and breaks intents built from the old names.
     */
    private static final String PACKAGE = "com.example.audioapp.Audioplayer_1598887502_4aa74f3291";
    private static final String PREFIXED_CLASS_NAME = PACKAGE + ".PlaylistManager";
    /**
     * Spelled out in full, this must stay equal to PREFIXED_CLASS_NAME plus a trailing dot, or
     * actions and the prefs file stop sharing one prefix.
     */
    public static final String PACKAGE_PREFIX = "com.example.audioapp.Audioplayer_1598887502_4aa74f3291.PlaylistManager.";

    // Extras use a prefix without the player part
    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.extra.";
    /**
     * Extras use their own prefix, so senders and receivers must read them through these constants
     * rather than the action prefix.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "MAX_AGE_MILLISECS";

    // Extras sent with broadcasts
    public static final String EXTRA_STATUS =EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";

    // Broadcasts
    public static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    /**
     * Receivers must match these exact strings and CATEGORY_DEFAULT, which every broadcast below
     * adds.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Other actions
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    /**
     * Only these three actions are public, so outside callers can load, expand or cancel.
     */
    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    // Default amount of time in terms of milliseconds to consider a playlist stale
    // (1 day x 24 hours x 60 minutes x 60 seconds x 1K milliseconds = 86.4M millisecs)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

    // Most recently loaded or expanded playlist
    private static Playlist lastPlaylist = null;

    /**
     * Creates an {@link Intent} representing an {@link Audioplayer_1598887502_4aa74f3291_PlaylistManager} 'load the playlist' request
     * @param context Context
     * @param filename Filename of the playlist (without a path)
     * @return Intent representing an action for a playlist to be loaded
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit component, so only this service handles the request.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1598887502_4aa74f3291_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 overrides the one-day default that applies when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //never consider it stale
        return intent;
    }

    /**
     * Loads a playlist file
     * @param filename Filename of playlist
     * @param maxAgeMillis Amount of time in milliseconds that may elapse before a playlist
     *                     is considered stale (0 or less: never stale)
     * @return a Playlist or null if not available
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns null when the file is stale, missing, unreadable, cancelled or failed; only the
        // stale and exception paths set a status here.
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errored = null;
            try {
                // Taken before load, so age is measured from the start of the request.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1,000 ms ago with the one-day limit gives age 1,000 <=
                    // 86,400,000, so the file is fresh.
                    final long age = currentTimeMillis - loader.timestamp;
                    // A negative age (timestamp in the future) counts as stale unless maxAgeMillis
                    // is 0 or less.
                    if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends its own broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // Must stay ahead of the IOException catch because FileNotFoundException is a
                // subclass of it.
                errored = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                errored = PlaylistStatus.ERROR_LOADING;
            }
            // Status is written once, after either catch, so each failure records exactly one
            // state.
            if (errored != null) {
                setStatus(errored);
            }
        }
        return playlist;
    }

    /**
     * @param wrapper ContextWrapper instance
     * @return PlaylistStatus or UNKNOWN if not found
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        // Reads the file putStatus writes, so any app context can query status without a running
        // service.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                wrapper.getSharedPreferences(PREFIXED_CLASS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A stored name that no longer matches a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            if (prefs.contains("STATUS")) {
                playlistStatus =
                        PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * @param expandedPlaylist Playlist to set as the last loaded
     */
    static void setLastPlaylist(final Playlist expandedPlaylist) {
        // Static, so the playlist outlives this service instance and is shared by every instance.
        lastPlaylist = expandedPlaylist;
    }

    // Track the progress of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled; // request to cancel loading or expanding

    // Broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Writes a playlist to a file.
     * @param expandedPlaylist Playlist, typically expanded
     * @param filename Filename of the playlist to be saved
     */
    private void savePlaylist(final Playlist expandedPlaylist,
                              final String filename) {
        // A null or empty filename is rejected before any write; broadcastError then leaves out
        // the null filename.
        if ((expandedPlaylist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Save expanded (new) playlist
            loader = new Playlist.PlaylistLoader(expandedPlaylist);
            // The field now holds the writer, and onDestroy skips cancelling it while the status
            // is SAVING.
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Update member and private shared preference status
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // Field and prefs are updated together, so in-process and cross-component readers agree.
        this.status = status;
        putStatus("STATUS", this.status);
    }

    /**
     * Broadcasts a message that a playlist has been saved
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Store a status change in the private shared preference store
     * @param key Name of shared preference key-value-pair
     * @param state PlaylistStatus, current state
     */
    private void putStatus(final String key, final PlaylistStatus state) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFIXED_CLASS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                // commit blocks until written, which is acceptable here because callers run on the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error status and optionally the filename and playlist id.
     * @param filename Filename
     * @param playlistId Playlist id
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus before this; every caller
        // does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Get the most recent loaded playlist
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    // Loading a playlist?
    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus playlistStatus = readStatus(wrapper);
        // Counts EXPANDING as loading too.
        return ((playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    // Expanding a playlist?
    static boolean isExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    // Saving or expanding a playlist?
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus playlistStatus = readStatus(wrapper);
        return ((playlistStatus == PlaylistStatus.SAVING)
                ||  (playlistStatus == PlaylistStatus.EXPANDING));
    }

    public Audioplayer_1598887502_4aa74f3291_PlaylistManager() {
        // Name given to the worker thread.
        super("Audioplayer_1598887502_4aa74f3291_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a broadcast manager for local events
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished load unless a playlist is being saved
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            // The state is assigned directly; the loader's own check picks it up.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // Cancel an unfinished expansion
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist (async) into the service (on separate handler thread)
            if (ACTION_LOAD.equals(action)) {
                // Stored before validation, so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day; createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns and takes precedence over a
                    // loaded playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Notify listeners via a local broadcast that the playlist has been loaded
                        if (playlist != null) {
                            final Intent localIntent =
                                    new Intent(Audioplayer_1598887502_4aa74f3291_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so a receiver calling getLastPlaylist sees
                            // this playlist.
                            lastPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Failed to load a playlist
                        final Intent notloadedIntent =
                                new Intent(Audioplayer_1598887502_4aa74f3291_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader itself stopped.
                        notloadedIntent.putExtra(Audioplayer_1598887502_4aa74f3291_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        notloadedIntent.putExtra(Audioplayer_1598887502_4aa74f3291_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(notloadedIntent);
                    }
                }
                // Expand a playlist (async) into the service (on separate handler thread) from
                // string array resources
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on the last loaded or expanded playlist; without one it
                // reports ERROR_EXPANDING.
                final Playlist playlist = getLastPlaylist();
                if (playlist != null) {
                    // Use last loaded/expanded playlist
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Retrieve string array resource IDs
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Optional filename
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save the playlist after tracks have been expanded?
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Get resources readied for expanding a playlist
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Use the expander to turn the resource arrays into tracks
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // Overwrites the field so cancel requests reach this expander.
                            if (expander != null) {
                                // Expand files, titles and descriptions
                                final String[] files =
                                        resources.getStringArray(trackFilesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);

                                // Track types
                                final String[] types =
                                        resources.getStringArray(trackTypesResId);

                                // Copy playlist properties
                                expander.description = playlist.description;
                                // Metadata is copied from the source playlist; only the tracks
                                // come from the resource arrays.
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                // Expand playlist
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // A cancel seen after build still overrides the built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Update service with the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Notify listeners that a playlist has been expanded
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent =
                                    new Intent(Audioplayer_1598887502_4aa74f3291_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces lastPlaylist before broadcasting, so later expand and save
                            // requests use the expanded version.
                            lastPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            // A null filename still reaches here and ends in ERROR_SAVING after
                            // EXPANDED was already broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save a playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getLastPlaylist returns; null ends in ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLastPlaylist(), filename);
            } else  if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            } // Else, ignore unknown invocations
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent processes one intent at a
            // time, so a queued cancel would wait for the load it targets.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading or expanding
                cancelled = true;

                // Cancel both loading and expanding
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop service
                stopSelf();
            }
        }
        // The cancel intent is queued to the worker as well, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
