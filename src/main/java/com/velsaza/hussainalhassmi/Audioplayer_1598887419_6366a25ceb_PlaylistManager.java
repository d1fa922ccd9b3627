/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file. Each
 * step records a status both in a volatile field and in private SharedPreferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can check progress without a service
 * instance. Results go out as local broadcasts. A loaded or expanded playlist is kept in a static
 * field, which the expand and save jobs read. A CANCEL intent is caught in onStartCommand on the
 * main thread, where it flags the running loader or expander instead of waiting its turn in the
 * queue.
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

public class Audioplayer_1598887419_6366a25ceb_PlaylistManager extends IntentService {
   private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager.action.CANCEL";
   private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager.action.EXPAND";
   private static final String PREFIX = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager";
   protected static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager.broadcast.PLAYLIST_LOADED";
   protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_ERROR = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager.broadcast.ERROR";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioplayer.Audioplayer_1598887419_6366a25ceb.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String KEY_STATUS = "STATUS";
   /**
    * Used only when a LOAD intent has no max-age extra. With one day, a file whose timestamp is
    * more than 86,400,000 ms old counts as stale.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
   /**
    * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy read
    * or change them on the main thread while onHandleIntent runs on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static so it outlives the service instance, which IntentService stops once its queue is
    * empty. It is set by a successful load or expansion and by setCurrentPlaylist.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Once a CANCEL sets this, nothing in this class clears it, so it stays set for the rest of
    * this instance's life.
    */
   private volatile boolean cancelled = false;
   
   /**
    * Creates an intent that can be passed to startService to load a playlist
    * file.
    * 
    * @param context the context
    * @param filename name of playlist file to load
    * @return the intent that can be passed to startService to load a playlist
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent retval = new Intent(ACTION_LOAD, null, context, Audioplayer_1598887419_6366a25ceb_PlaylistManager.class);

      retval.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
      // accepted.
      retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return retval;
   }
 
   public Audioplayer_1598887419_6366a25ceb_PlaylistManager() {
      super("Audioplayer_1598887419_6366a25ceb_PlaylistManager");
   }

   /**
    * Loads a playlist.
    * 
    * @param filename the filename.
    * @param maxAgeMillisecs if the playlist file is older than this, it is considered to be stale.
    * @return playlist, or null if none could be loaded
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist retval = null;
      
      loader = new Playlist.PlaylistLoader();
      
      if(loader != null) {
         try {
            // Taken before load, so the age is measured from when the request started rather than
            // from when reading finished.
            long now = System.currentTimeMillis();
            
            loader.load(this, filename);
            
            // Only use the loaded data if loading was neither cancelled nor failed.
            if(!loader.isCancelled() && !loader.hasFailed()) {
               long age = now - loader.timestamp;
               
               // && binds tighter than ||. Example: with maxAge 86,400,000 and a timestamp two
               // hours old, age is 7,200,000 and the playlist is FRESH. A timestamp in the future
               // gives a negative age and STALE, unless maxAge is 0 or less, which accepts any
               // age.
               if(maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
                  retval = loader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // The audio service gets the playlist before onHandleIntent sends the LOADED
                  // broadcast.
                  AudioService.onPlaylistLoaded(retval);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      // Null is returned when the file is stale, missing, unreadable or cancelled, or when the
      // loader reports failure. onHandleIntent then reads status to tell these cases apart.
      return retval;
   }
   
   /**
    * Reads the status last written by setStatus, returning UNKNOWN if none was stored. Stored
    * values are enum names from saveStatus, so valueOf maps them back; a string that is not a
    * constant name would make valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus retval = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs = context.getSharedPreferences(PREFIX, ContextWrapper.MODE_PRIVATE);
      
      if(prefs != null && prefs.contains(KEY_STATUS)) {
         retval = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      
      return retval;
   }

   public static String getPrefix() {
      return PREFIX + ".";
   }

   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Audioplayer_1598887419_6366a25ceb_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING plus an
    * error broadcast carrying the filename. On success the status becomes SAVED and PLAYLIST_SAVED
    * is broadcast. Replacing the loader field means a later CANCEL or onDestroy targets this
    * saving loader.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean success = false;
      
      if(playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         
         if(loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               success = true;
               sendPlaylistSaved(filename);
            }
            catch(IOException e) {
               e.printStackTrace();
            }
         }
      }
      
      if(!success) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendError(filename, null);
      }
   }

   /**
    * Memory and preferences are updated together so instance code and the static readers agree.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus(KEY_STATUS, status);
   }
   
   private void sendPlaylistSaved(String filename) {
      Intent broadcast = new Intent();
      
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(Audioplayer_1598887419_6366a25ceb_PlaylistManager.PREFIX, ContextWrapper.MODE_PRIVATE);
      
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a readStatus call made after setStatus returns sees
            // the new value.
            editor.commit();
         }
      }
   }
   
   /**
    * The current status name is always included so receivers can tell the failure kind, for
    * example ERROR_SAVING versus CANCELLED_LOADING. The filename and playlist id are added only
    * when non-null.
    */
   private void sendError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      
      if(filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      
      if(playlistId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(broadcast);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Must be set before any onHandleIntent call, since every broadcast goes through this
      // manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // When the service is destroyed, a pending or running load is marked cancelled, but a save
      // in progress is left alone.
      if(this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         final String action = intent.getAction();
         
         if(ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always sets this extra to 0, so the one-day default applies only to
            // intents that lack it.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            
            if(filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendError(filename, null);
            }
            else {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               
               // Cancellation is checked before the result, so a cancelled job reports
               // CANCELLED_LOADING through BROADCAST_ERROR even if a playlist came back.
               if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendError(filename, null);
               }
               else if(playlist != null) {
                  Intent broadcast = new Intent();
                  
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The playlist becomes current before the broadcast, so receivers that call
                  // getCurrentPlaylist see it.
                  Audioplayer_1598887419_6366a25ceb_PlaylistManager.currentPlaylist = playlist;
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                  broadcastManager.sendBroadcast(broadcast);
               }
               else {
                  Intent broadcast = new Intent();
                  
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                  // still LOADING when the loader reported failure without an exception.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);

                  broadcastManager.sendBroadcast(broadcast);
               }
            }
         }
         else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion works on the playlist kept by an earlier load or by setCurrentPlaylist.
            // With none, it fails with ERROR_EXPANDING and an error broadcast carrying neither a
            // filename nor an id.
            Playlist playlist = currentPlaylist;
            
            if(playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendError(null, null);
            }
            else {
               String playlistId = playlist.id;
               // Missing resource ids default to 0. Each id must name a string array, because
               // expandPlaylist reads them with getStringArray.
               int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the SAVE_AFTER_EXPANDING extra set to true and a filename that is
               // not empty. A null filename passes this test, and savePlaylist then rejects it
               // with ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist expanded = null;

               // A CANCEL that has already arrived stops the job before any resources are read,
               // and the return skips all later steps.
               if(cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendError(null, playlist.id);
                  return;
               }
               else {
                  expanded = expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
               }

               // A cancelled expander takes precedence over any playlist it returned.
               if(expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendError(null, playlistId);
               }
               else if(expanded != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // The audio service gets the expanded playlist first. Then it replaces
                  // currentPlaylist and the EXPANDED broadcast goes out. The optional save runs
                  // last, so in that case the status ends as SAVED or ERROR_SAVING rather than
                  // EXPANDED.
                  AudioService.onPlaylistExpanded(expanded);
                  
                  if(expanded != null) {
                     Intent broadcast = new Intent();
                     
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     Audioplayer_1598887419_6366a25ceb_PlaylistManager.currentPlaylist = expanded;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                     broadcastManager.sendBroadcast(broadcast);
                  }
                  
                  if(saveAfterExpanding) {
                     savePlaylist(expanded, filename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  sendError(null, playlistId);
               }
            }
         }
         else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. With none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if(ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // while an earlier job is still running. The intent is still passed to super, which queues
      // it, and onHandleIntent then does nothing with it.
      if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         
         if(loader != null) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }
         
         if(expander != null) {
            expander.cancel();
         }
         
         stopSelf();
      }
      
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Builds a new playlist with the source's id, title, author, image URL, description and
    * category, plus tracks from four string arrays. The expander is stored in the field before
    * addTracks runs, so a CANCEL or onDestroy can cancel it meanwhile. Returns null when the
    * source or the resources are null.
    */
   private Playlist expandPlaylist(Playlist sourcePlaylist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
      Playlist retval = null;
      Resources res = getResources();
      
      if(sourcePlaylist != null && res != null) {
         expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
         
         if(expander != null) {
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] trackTypesStr = res.getStringArray(trackTypesId);
            
            expander.author = sourcePlaylist.author;
            expander.imageUrl = sourcePlaylist.imageUrl;
            expander.description = sourcePlaylist.description;
            expander.category = sourcePlaylist.category;
            
            retval = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
         }
      }
      
      return retval;
   }
}
