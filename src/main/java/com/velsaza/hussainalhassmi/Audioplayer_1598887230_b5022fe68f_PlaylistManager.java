/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the loaded playlist with tracks taken from
 * four string-array resources, and SAVE writes the playlist back to a file. Each step records its
 * PlaylistStatus both in a field and in SharedPreferences, so the static getStatus helpers can
 * report progress to other components, and each outcome is announced through
 * LocalBroadcastManager. The last loaded or expanded playlist is held in a static field that
 * EXPAND and SAVE read, while CANCEL is acted on as soon as it arrives rather than in queue order.
 */
package com.velsaza.hussainalhassmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598887230_b5022fe68f_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and callers. It is written after a successful load or expand, or by
     * setLoadedPlaylist, and read by EXPAND and SAVE, so those actions work on whatever was stored
     * last.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audioplayer_1598887230_b5022fe68f_PlaylistManager() {
        super("Audioplayer_1598887230_b5022fe68f_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit;
     * without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.action.LOAD", null, context, Audioplayer_1598887230_b5022fe68f_PlaylistManager.class);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the loader finished without cancelling or failing and the
     * file is young enough. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the status left at LOADING when the loader reports cancelled or
     * failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // Taken before load(), so the time spent opening does not count toward the
                // playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAgeMillisecs 86,400,000 and a timestamp two hours old, age
                    // is 7,200,000 and the playlist is FRESH. A timestamp later than now gives a
                    // negative age, which counts as STALE unless maxAgeMillisecs is 0 or less.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from the ERROR_LOADING used for
                // other I/O failures.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, since the try block returns; the not-loaded
            // broadcast later carries the status set here.
            this.setStatus(playlistStatus);
            return playlist;
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none is stored. The stored
     * name must match a PlaylistStatus constant, or valueOf throws IllegalArgumentException. It
     * works from any ContextWrapper because the preference file name is fixed.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Matches the start of the action, broadcast and preference names used here, but not the extra
     * keys, which begin with a different string.
     */
    public static String getPrefix() {
        return "com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.";
    }
    
    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents operate on.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audioplayer_1598887230_b5022fe68f_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    static Playlist getLoadedPlaylist() {
        return Audioplayer_1598887230_b5022fe68f_PlaylistManager.loadedPlaylist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
     * IOException, the method ends in ERROR_SAVING with an error broadcast; on success it sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, where onDestroy can see it; onDestroy leaves it alone
            // while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Carries the current status name, so callers must set the failure status first. Either
     * identifier may be null, and a null one is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Updates both the field used in broadcasts and the persisted copy that getStatus reads.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the caller sends its broadcast.
                editor.commit();
            }
        }
    }
    
    public void onCreate() {
        super.onCreate();
        // Every outcome is broadcast through this manager, and IntentService calls onCreate before
        // any intent is handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    public void onDestroy() {
        // Cancels an unfinished load when the service is destroyed, but not while saving, so a
        // save in progress is not cut short. The loader is cancelled by setting its state
        // directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the intent has no max-age extra;
                // createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // If the instance flag, the loader or the expander is cancelled, the result
                // becomes CANCELLED_LOADING even when a playlist was loaded, and that playlist is
                // not stored in loadedPlaylist.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getLoadedPlaylist find the new playlist.
                            Audioplayer_1598887230_b5022fe68f_PlaylistManager.loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // A null playlist with no cancellation ends here. The broadcast carries STALE,
                    // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without
                    // throwing.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.example.app.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local; the later steps use this snapshot even if the static
                // field is replaced meanwhile.
                final Playlist loadedPlaylist = Audioplayer_1598887230_b5022fe68f_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // All four resource ids must be supplied. A missing extra yields 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    final int filesResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A save is considered only when the filename is not empty. A null filename
                    // still reads the flag, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist playlist = null;
                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else {
                        if (loadedPlaylist == null) {
                            playlist = null;
                        }
                        else {
                            final Resources resources = this.getResources();
                            if (resources == null) {
                                playlist = null;
                            }
                            else {
                                this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (this.expander == null) {
                                    playlist = null;
                                }
                                else {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the loaded playlist's id, title
                                    // and metadata; only the tracks come from the resources.
                                    this.expander.description = loadedPlaylist.description;
                                    this.expander.author = loadedPlaylist.author;
                                    this.expander.imageUrl = loadedPlaylist.imageUrl;
                                    this.expander.category = loadedPlaylist.category;
                                    playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while build runs, so this
                    // check comes after building.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // The order is status, AudioService notice, shared field and broadcast,
                        // then the optional save, which moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1598887230_b5022fe68f_PlaylistManager.loadedPlaylist = playlist;
                            expandedIntent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    // Reached when the resources were unavailable or build returned null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else {
                    // Nothing has been loaded, so there is no playlist id to report.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared playlist; a null playlist or a missing filename gives
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1598887230_b5022fe68f_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME"));
            }
            else if (!"com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while queued intents wait
        // for the worker, so CANCEL takes effect here at once instead of after the current job.
        if (intent != null && "com.example.app.Audioplayer_1598887230_b5022fe68f.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // After stopSelf, onDestroy runs its own cancel checks. The intent is still passed to
            // super, and onHandleIntent takes no action for CANCEL.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
