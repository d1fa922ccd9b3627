/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each phase is recorded
 * as a PlaylistStatus, both in a field and in SharedPreferences under "STATUS", so other
 * components can query it through readStatus and the isXxx helpers. The current playlist lives in
 * a static field: LOAD fills it, EXPAND reads it and replaces it with a copy built from
 * string-array resources, and SAVE writes it to a file. Results go out as local broadcasts
 * (loaded, not loaded, expanded, saved, or error with the status name). CANCEL is handled on the
 * main thread in onStartCommand, which flags cancellation and cancels the active loader or
 * expander.
 */
package com.velsaza.hussainalhassmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598886469_694749d9d5_PlaylistManager extends IntentService
{
  /**
   * Current phase, mirrored to SharedPreferences by setStatus. It is volatile because onDestroy
   * and onStartCommand read it on the main thread while onHandleIntent writes it on the worker
   * thread.
   */
  private volatile PlaylistStatus status;
  /**
   * Set by a CANCEL intent and never cleared, so every LOAD or EXPAND this instance handles
   * afterwards ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Loader and expander are kept in fields so the main thread can cancel them; each load or save
   * replaces loader with a new one.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static so the playlist outlives a single service instance; LOAD and EXPAND set it, and EXPAND
   * and SAVE read it.
   */
  private static Playlist loadedPlaylist;

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so any readable playlist is accepted;
   * without this extra, onHandleIntent would use one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.LOAD", null, context, Audioplayer_1598886469_694749d9d5_PlaylistManager.class);
    intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the playlist is stale, missing, unreadable, or when the loader is cancelled
   * or failed after load. In that last case the status is left at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      PlaylistStatus errorStatus;
      try {
        // The clock is read before load, so time spent opening does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with a maximum of 5,000
          // the result is STALE, while with 0 the playlist is accepted.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here; the static field and the PLAYLIST_LOADED
          // broadcast are handled by onHandleIntent.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // No broadcast here; onHandleIntent sees null and sends PLAYLIST_NOT_LOADED carrying this
      // status.
      setStatus(errorStatus);
    }
    return playlist;
  }

  public static String getPrefsName() {
    return "com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.";
  }
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns, before any broadcast that follows.
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager", Context.MODE_PRIVATE);
    // Without a STATUS entry the result is UNKNOWN; valueOf throws if the stored text is not a
    // constant name, and putStatus only ever stores name().
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * These checks read the persisted status, not the field, so they work from any component and
   * reflect the last status any instance committed.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the field, so callers must set the status first; each call site in this class does.
    intent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast. An
   * IOException from save falls through to the same result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader means onDestroy now sees this save, and it skips cancelling while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached both for invalid input and after an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field and the stored copy in step; every phase change in this class goes through
   * here.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  public Audioplayer_1598886469_694749d9d5_PlaylistManager() {
    // Names the worker thread that runs onHandleIntent.
    super("Audioplayer_1598886469_694749d9d5_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because broadcasts are sent only from onHandleIntent, which runs after
    // onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left alone; a pending or running load is marked cancelled by setting its
    // state directly.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && (
      (this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if ((this.expander != null) && (
      (this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as the intent arrives, so cancellation reaches the loader or
    // expander while the worker thread is still busy with an earlier intent.
    if ((intent != null) && 
      ("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }

    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent; createLoadIntent always passes 0.
        long maxAgeMillisecs = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Three cancel sources are checked in order: the CANCEL flag, the loader, and an expander
        // left from an earlier EXPAND in this instance. Any of them turns the result into
        // CANCELLED_LOADING.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if ((this.loader != null) && (this.loader.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null); return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist; broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
          // was cancelled or failed.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if ("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND depends on an earlier successful LOAD or EXPAND having set the static playlist.
        Playlist playlist = getLoadedPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        // Each resource id defaults to 0, which is not a valid resource, so callers must supply
        // all four.
        int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
        // A null filename passes this test; with the flag set, the save still runs and ends in
        // ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist expanded = null;

        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              this.expander.description = playlist.description;
              this.expander.author = playlist.author;
              this.expander.category = playlist.category;
              this.expander.imageUrl = playlist.imageUrl;
              // The expanded playlist keeps the source id, title and metadata, and gains tracks
              // from the four parallel arrays.
              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Checked after build because a cancel can arrive from the main thread during expansion.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first, then the static playlist is replaced and PLAYLIST_EXPANDED
          // is sent, all before any save.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expanded; broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding)
            savePlaylist(expanded, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again for valid input, or ERROR_SAVING when loadedPlaylist is
        // null or the filename is missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
      } else {
        "com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
}
