/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * file through Playlist.PlaylistLoader, rejects it when older than a maximum age, and keeps the
 * result in the static currentPlaylist. EXPAND builds a new playlist from that one plus tracks
 * named by string-array resources, and can save it. SAVE writes the current playlist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the shared loader and
 * expander. A playlist must be loaded, or given through setCurrentPlaylist, before EXPAND or SAVE
 * has anything to work on.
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

public class Audioplayer_1598887358_30574ae6cd_PlaylistManager extends IntentService {

   /**
    * Written by the worker thread in onHandleIntent and read on the main thread by onStartCommand
    * and onDestroy to cancel work in progress, hence volatile.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Set by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it to report a
    * cancelled result instead of their normal one.
    */
   private volatile boolean cancelled;

   /**
    * Last status set by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
    * name, and onDestroy checks it for SAVING.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static so the playlist built by LOAD or EXPAND carries over from one intent, and from one
    * service instance, to the next; EXPAND and SAVE read it as their input.
    */
   private static Playlist currentPlaylist;

   /**
    * Set in onCreate, which runs before any intent is delivered, so every broadcast helper can use
    * it.
    */
   private android.support.v4.content.LocalBroadcastManager broadcastManager;

   /**
    * IntentService that loads, expands and saves playlists. Its progress is stored as a
    * PlaylistStatus in shared preferences and reported through local broadcasts.
    */
   public Audioplayer_1598887358_30574ae6cd_PlaylistManager() {
      super("Audioplayer_1598887358_30574ae6cd_PlaylistManager");
   }

   /**
    * Creates an intent that loads a playlist file regardless of its age.
    *
    * @param context  The context of the caller.
    * @param filePath The playlist file to load.
    */
   static Intent createLoadIntent(Context context, String filePath) {
      Intent intent = new Intent(Action.LOAD, null, context, Audioplayer_1598887358_30574ae6cd_PlaylistManager.class);
      intent.putExtra(Extra.FILENAME, filePath);
      // A max age of 0 makes loadPlaylist skip its age test, which only runs when maxAgeMillisecs
      // > 0; without this extra, LOAD would use its one-day default.
      intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the prefix shared by the actions and broadcasts of this service.
    */
   public static String getActionPrefix() {
      return PREFIX;
   }

   /**
    * Reads the persisted status, not the instance field, so callers outside the service get the
    * last status any instance wrote.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns the built playlist, or null when the loader was cancelled or failed (status left as
    * the caller set it), or when the file is too old (STALE), missing (NOT_FOUND) or unreadable
    * (ERROR_LOADING).
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist newPlaylist = null;

      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader == null) return newPlaylist;

      try {
         long startLoading = System.currentTimeMillis();
         playlistLoader.load(this, filename);

         if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return newPlaylist;

         // Age of the loaded data relative to the loader's timestamp, measured from when loading
         // began; a timestamp 2 days before startLoading gives 172,800,000 ms.
         long loadedFilesAge = startLoading - playlistLoader.timestamp;

         // With the one-day default (86,400,000 ms) that 2-day age is stale; a negative age, from
         // a timestamp later than the start of loading, is stale too, and no playlist is built in
         // either case.
         if (maxAgeMillisecs > 0 && (loadedFilesAge < 0 || loadedFilesAge > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            return newPlaylist;
         }

          /*
           * Build the playlist and if it's been created, return it.
           */
         newPlaylist = playlistLoader.toPlaylist(this);

         setStatus(PlaylistStatus.FRESH);
         // FRESH is recorded before AudioService is told, so a status read made from that call
         // already sees FRESH.
         AudioService.onPlaylistLoaded(newPlaylist);

      } catch (FileNotFoundException e) {
         // FileNotFoundException extends IOException, so it must be caught first to be reported as
         // NOT_FOUND rather than ERROR_LOADING.
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return newPlaylist;
   }

   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(PREFKEY_STATUS)) {
            // putStatus stores status.name(), which valueOf maps back; any other stored string
            // makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Lets code outside the service supply the playlist that later EXPAND and SAVE intents work on.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      Audioplayer_1598887358_30574ae6cd_PlaylistManager.currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }


   /**
    * Name of preferences file where status messages for the PlaylistManager will be stored.
    */
   static final String PREFS_NAME = "com.example.audioplayer.Audioplayer_1598887358_30574ae6cd.PlaylistManager";
   private static final String PREFKEY_STATUS = "STATUS";

   public static final String PREFIX = "com.example.audioplayer.Audioplayer_1598887358_30574ae6cd.PlaylistManager.";

   public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

   /**
    * LOAD, EXPAND and SAVE are handled in onHandleIntent, CANCEL in onStartCommand.
    */
   public static class Action {
      public static final String LOAD = PREFIX + "action.LOAD";

      public static final String EXPAND = PREFIX + "action.EXPAND";

      public static final String SAVE = PREFIX + "action.SAVE";

      public static final String CANCEL = PREFIX + "action.CANCEL";

   }

   /**
    * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry
    * the status name in Extra.STATUS.
    */
   public static class Broadcast {
      public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

      public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

      public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
      public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
      public static final String ERROR = BROADCAST_PREFIX + "ERROR";
   }

   public static class Extra {
      public static final String STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
      public static final String PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
      public static final String FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
      public static final String MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";

      /**
       * Resource id of a string array naming the files that the expand action
       * adds as tracks to the loaded playlist.
       */
      public static final String FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
      /**
       * Resource ids of string arrays passed to addTracks after the files array, in this order.
       */
      public static final String TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
      public static final String DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      public static final String TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

      /**
       * Flag telling the expand action to save the expanded playlist to the given filename
       * when expansion is complete.
       */
      public static final String SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   }

   /**
    * Writes the playlist through a PlaylistLoader and reports SAVED with PLAYLIST_SAVED, or
    * ERROR_SAVING with an ERROR broadcast on a null playlist, a null or empty filename, or an
    * IOException.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // The loader is also used to save the playlist
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) return;

      try {
         playlistLoader.save(this, filename);

         setStatus(PlaylistStatus.SAVED);

         broadcastPlaylistSaved(filename);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);

         broadcastError(filename, null);
      }
   }

   /**
    * Updates the field first because broadcastError reads it, so callers set the status before
    * broadcasting; commit writes the preference synchronously, so getStatus sees the new value
    * once this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      putStatus(PREFKEY_STATUS, status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(Broadcast.PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(Extra.FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
   }

   private void putStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(Broadcast.ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      intent.putExtra(Extra.STATUS, status.name());
      if (filename != null) {
         intent.putExtra(Extra.FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(Extra.PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING the loader is left alone so a save in progress is not marked
      // cancelled; otherwise any running or pending load or expansion is cancelled as the service
      // goes away.
      if (status != PlaylistStatus.SAVING &&
              playlistLoader != null &&
              (playlistLoader.isRunning() || playlistLoader.isPending())) {
         playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if (playlistExpander != null &&
              (playlistExpander.isRunning() || playlistExpander.isPending())) {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) return;

      final String action = intent.getAction();

      if (Action.LOAD.equals(action)) {
         // ---------------------------------------------------------------
         // The playlist will be loaded
         // ---------------------------------------------------------------

         setStatus(PlaylistStatus.LOADING);

         Playlist playlist;
         final String filename = intent.getStringExtra(Extra.FILENAME);
         // Defaults to one day
         final long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

         // A missing or empty filename ends the load here with ERROR_LOADING and an ERROR
         // broadcast.
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);

            broadcastError(filename, null);

            return;
         }

         playlist = loadPlaylist(filename, maxAge);

         // Cancellation takes precedence over whatever status loadPlaylist set; even a
         // successfully built playlist is then dropped and not stored in currentPlaylist.
         if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }

         // The status sent says why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
         // loader reported failure.
         if (playlist == null) {
            Intent bcast = new Intent();
            bcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);

            bcast.putExtra(Extra.STATUS, status.name());
            bcast.putExtra(Extra.FILENAME, filename);

            broadcastManager.sendBroadcast(bcast);

            return;
         }

         if (playlist != null) {
            Intent bcast = new Intent();
            bcast.setAction(Broadcast.PLAYLIST_LOADED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast so receivers calling getCurrentPlaylist get this
            // playlist.
            Audioplayer_1598887358_30574ae6cd_PlaylistManager.currentPlaylist = playlist;

            bcast.putExtra(Extra.FILENAME, filename);
            bcast.putExtra(Extra.PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(bcast);
         }
      } else if (Action.EXPAND.equals(action)) {
         // ---------------------------------------------------------------
         // The playlist will be expanded
         // ---------------------------------------------------------------

         setStatus(PlaylistStatus.EXPANDING);

         Playlist playlist = null;
         Playlist expandedPlaylist = null;

         // Works on the playlist left by a previous LOAD, EXPAND or setCurrentPlaylist; with none
         // the expansion fails with ERROR_EXPANDING.
         Playlist loadedPlaylist = currentPlaylist;
         if (loadedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, null);

            return;
         }

         final String loadedPlaylistId = loadedPlaylist.id;

         // A missing extra yields 0, which is not a valid resource id, so getStringArray below
         // throws Resources.NotFoundException; all four ids must be supplied.
         final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
         final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
         final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);

         final String filename = intent.getStringExtra(Extra.FILENAME);
         // Only an empty string turns saving off; a missing filename (null) still reaches
         // savePlaylist, which then reports ERROR_SAVING.
         final boolean hasFileName = !"".equals(filename);
         final boolean save = intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false) && hasFileName;

         // Checked before building so a cancel that arrived while this intent was queued skips the
         // expansion.
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);

            // ---------------------------------------------------------
            // Nothing more to do since there's no playlist to work with
            // ---------------------------------------------------------
            return;
         } else if (loadedPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
               playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

               if (playlistExpander != null) {
                  String[] files = null;
                  String[] titles = null;
                  String[] descriptions = null;
                  String[] trackTypes = null;

                  files = res.getStringArray(filesResId);
                  titles = res.getStringArray(titlesResId);
                  descriptions = res.getStringArray(descriptionsResId);
                  trackTypes = res.getStringArray(trackTypesResId);

                  // The expander keeps the loaded playlist's author, imageUrl, description and
                  // category; addTracks then adds the resource arrays.
                  playlistExpander.author = loadedPlaylist.author;
                  playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                  playlistExpander.description = loadedPlaylist.description;
                  playlistExpander.category = loadedPlaylist.category;

                  expandedPlaylist = playlistExpander
                          .addTracks(files, titles, descriptions, trackTypes).build();
                  playlist = expandedPlaylist;
               }
            }
         }

         // The expander may have been cancelled from onStartCommand or onDestroy during addTracks
         // or build; its result is then discarded.
         if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, loadedPlaylistId);

            // ----------------------------------------------------------
            // Nothing more to do since there's no playlist to work with
            // ----------------------------------------------------------
         } else {
            if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService hears of the expansion before the PLAYLIST_EXPANDED broadcast goes
               // out.
               AudioService.onPlaylistExpanded(playlist);
               if (playlist != null) {
                  Intent bcast = new Intent();
                  bcast.setAction(Broadcast.PLAYLIST_EXPANDED);
                  bcast.addCategory(Intent.CATEGORY_DEFAULT);

                  // The expanded playlist replaces currentPlaylist, so a later SAVE writes the
                  // expanded version.
                  Audioplayer_1598887358_30574ae6cd_PlaylistManager.currentPlaylist = playlist;

                  bcast.putExtra(Extra.PLAYLIST_ID, playlist.id);

                  broadcastManager.sendBroadcast(bcast);
               }

               // Saving runs after the broadcast and moves the status on from EXPANDED to SAVING,
               // then SAVED or ERROR_SAVING.
               if (save) {
                  savePlaylist(playlist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, loadedPlaylistId);
            }
         }
      } else if (Action.SAVE.equals(action)) {
         // Writes whatever currentPlaylist holds; a null playlist or filename ends in
         // ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);

         final String filename = intent.getStringExtra(Extra.FILENAME);

         savePlaylist(currentPlaylist, filename);
      } else if (Action.CANCEL.equals(action)) {
         // Cancelling is handled in onStartCommand
      }
   }

   @Override
   public int onStartCommand(Intent i, int flags, int startId) {
      if (i == null) return super.onStartCommand(i, flags, startId);

      // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
      // worker, so cancelling here can reach a load or expansion in progress.
      if (Action.CANCEL.equals(i.getAction())) {
         // --------------------------------------------------------------
         // Stop the loading or expanding of a playlist
         // --------------------------------------------------------------
         cancelled = true;

         if (playlistLoader != null) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }

         if (playlistExpander != null) {
            playlistExpander.cancel();
         }

         // stopSelf ends the service; onDestroy then cancels any loader or expander still running
         // or pending.
         stopSelf();
      }
      // The CANCEL intent is still queued, and onHandleIntent takes no action for it.
      return super.onStartCommand(i, flags, startId);
   }

}
