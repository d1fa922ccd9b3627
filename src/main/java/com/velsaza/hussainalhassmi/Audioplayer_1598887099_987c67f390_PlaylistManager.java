/*
 * Handles playlist LOAD, EXPAND, SAVE and CANCEL requests sent as intents, one at a time on the
 * IntentService worker thread, and reports each outcome through LocalBroadcastManager. Each step
 * records a PlaylistStatus in the instance field and, by name, in private SharedPreferences, where
 * the static isLoading, isExpanding and isSaving helpers read it back from any context. The static
 * currentPlaylist links the actions: LOAD fills it, EXPAND reads it and replaces it with the
 * expanded result, and SAVE writes it out. EXPAND and SAVE therefore need an earlier LOAD or
 * setCurrentPlaylist. CANCEL is applied in onStartCommand by flagging the loader and expander that
 * the worker checks after each long step.
 */
package com.velsaza.hussainalhassmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1598887099_987c67f390_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status;
	/**
	 * These fields are volatile because onStartCommand and onDestroy access them from the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL in onStartCommand sets this. Nothing in this class clears it, so every later
	 * LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * This field is static, so it is shared by every instance and outlives a stopped service for
	 * as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1598887099_987c67f390_PlaylistManager() {
		super("Audioplayer_1598887099_987c67f390_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

    /**
     * Reads the same preferences file and STATUS key that writeStatus fills. It returns UNKNOWN
     * when nothing has been stored yet. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferencesName() {
        return "com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.";
    }
	
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, so during an expansion
	 * isLoading, isSaving and isExpanding are all true.
	 */
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
	@Override
    public void onCreate() {
        super.onCreate();
        
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast helper can
        // rely on this manager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader holds the playlist being written, so it is not
        // marked cancelled here. A CANCEL sent through onStartCommand still marks it.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same Intent-Service, but it will not hold up anything else.
     *
     * @param intent The value passed to Context.startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped with no status change and no broadcast.
        if (intent == null) {
            return;
        }
        
    	Intent intentToBroadcast;
        final String action = intent.getAction();
        if ("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.action.LOAD".equals(action)) {
            // The status is set before the filename is checked, so isLoading reports true for the
            // whole request, including the error path.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
            // The default of 1000*60*60*24 is 86,400,000 ms, one day, and applies only when the
            // extra is absent. createLoadIntent puts 0, which loadPlaylist treats as no age limit.
            final long maxAgeMillisecs = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // This check runs after the load returns, so a CANCEL that arrived during the load is
            // still honoured. An expander cancelled in an earlier EXPAND on this instance also
            // makes the load count as cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // We have a valid playlist.
            if (playlist != null) {
                if (playlist != null) {
                    intentToBroadcast = new Intent();
                    intentToBroadcast.setAction("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Hold on to the playlist just loaded.
                    currentPlaylist = playlist;
                    // Add information about the new playlist.
                    intentToBroadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                    intentToBroadcast.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    // Let listeners know that the playlist has been loaded successfully.
                    broadcastManager.sendBroadcast(intentToBroadcast);
                }
            }
            // The playlist could not be loaded.
            else {
                intentToBroadcast = new Intent();
                intentToBroadcast.setAction("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Add some extra information about why the playlist could not be loaded.
                intentToBroadcast.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
                intentToBroadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                // Let listeners know that the playlist could not be loaded.
                broadcastManager.sendBroadcast(intentToBroadcast);
            }
        }
        else if ("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.action.EXPAND".equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once, so the steps below work on one snapshot even if
            // setCurrentPlaylist runs meanwhile.
            final Playlist collapsedPlaylist = currentPlaylist;
            if (collapsedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = collapsedPlaylist.id;
            
			// All four resource ids default to 0. Resources.getStringArray throws
			// Resources.NotFoundException for an id that names no array, so callers must supply
			// every id.
			int allFilenamesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
			int allTitlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
			int allDescriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int allTrackTypesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
			boolean validFilename = !"".equals(filename);
			// Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than "". A null
			// filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = validFilename
					&& intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
    		Playlist playlist = null;
			// A CANCEL received before this EXPAND started stops it before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, collapsedPlaylist.id);
        		playlist = null;
        		return;
			} else if (collapsedPlaylist == null) {
        		playlist = null;
			} else {
				Resources res = getResources();
				if (res == null) {
	        		playlist = null;
				} else {
					expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
					if (expander == null) {
		        		playlist = null;
					} else {
						String[] allFilenames = res.getStringArray(allFilenamesResId);
						String[] allTitles = res.getStringArray(allTitlesResId);
						String[] allDescriptions = res.getStringArray(allDescriptionsResId);
						String[] allTrackTypes = res.getStringArray(allTrackTypesResId);
						// Keep the metadata of the collapsed playlist.
						expander.author = collapsedPlaylist.author;
						expander.imageUrl = collapsedPlaylist.imageUrl;
						expander.description = collapsedPlaylist.description;
						expander.category = collapsedPlaylist.category;
						// The collapsed playlist's metadata is copied onto the expander before
						// build(), so the expanded playlist keeps it alongside the tracks from the
						// four arrays.
						playlist = expander.addTracks(allFilenames, allTitles, allDescriptions, allTrackTypes).build();
					}
				}
			}
            
			// This is checked after addTracks() because a CANCEL may have reached the expander while
			// it was running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// An error has occurred expanding the playlist.
			if (playlist == null) {
				// The playlist is null here when getResources() returned null or build() produced
				// no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
            
            // We have successfully expanded the previously collapsed playlist.
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is given the expanded playlist before currentPlaylist is replaced by
            // it.
            AudioService.onPlaylistExpanded(playlist);

            // We have a valid playlist.
            if (playlist != null) {
                if (playlist != null) {
                    intentToBroadcast = new Intent();
                    intentToBroadcast.setAction("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Hold on to the playlist just expanded.
                    currentPlaylist = playlist;
                    // Add information about the new playlist.
                    intentToBroadcast.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    // Let listeners know that the playlist has been expanded successfully.
                    broadcastManager.sendBroadcast(intentToBroadcast);
                }
            }
            
            // The save runs after PLAYLIST_EXPANDED is sent, so listeners see the expansion before
            // PLAYLIST_SAVED or the save error.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
			}
        } else if ("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.action.SAVE".equals(action)) {
        	// SAVE writes whatever currentPlaylist holds when this request is handled, which may
        	// be a playlist loaded or expanded by an earlier queued request.
        	setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
    	// a loader or expander that the worker is still running. The CANCEL intent itself is still
    	// queued and reaches onHandleIntent as a no-op.
    	if (intent != null) {
            final String action = intent.getAction();
    		if ("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still pending or running.
                stopSelf();
    		}
    	}
    	
   		// The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
   		// thread.
   		return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The max age is put as 0, so playlists loaded through this intent are never rejected as
     * stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.action.LOAD", null, context, Audioplayer_1598887099_987c67f390_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The loader is stored in the field before load() starts, so a CANCEL from the main thread
        // can mark this same object.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        
        try {
        	// The time is taken before loading, so the load duration does not add to the age. For
        	// example, with a one-day limit, a file modified 90,000,000 ms earlier is STALE, and a
        	// future timestamp gives a negative age and is also STALE.
        	long timeReference = System.currentTimeMillis();
        	loader.load(this, filename);
            // A cancelled or failed load leaves the playlist null and the status unchanged.
            // onHandleIntent then decides between the cancelled and not-loaded broadcasts.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Nothing to do.
            } 
            // Playlists older than maxAgeMillisecs (or dated in the future) are discarded as stale.
            else {
                long age = timeReference - loader.timestamp;
                // The age check applies only when maxAgeMillisecs is positive. With 0 or less, any
                // timestamp is accepted.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                	setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
            		// AudioService receives the playlist here, before onHandleIntent stores it in
            		// currentPlaylist and sends PLAYLIST_LOADED.
            		AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

	/**
	 * The field and the stored preference always change together, so in-process checks and
	 * readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        writeStatus("STATUS", status);
	}

    private void writeStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit() writes synchronously on this worker thread, so the new status is stored before
        // the broadcast that follows it.
        editor.commit();
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing filename or playlist fails at once with ERROR_SAVING. Nothing is
        // written in that case.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field now wraps the playlist being saved, so onDestroy and CANCEL act on this
        // object rather than on an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intentToBroadcast);
    }

    /**
     * STATUS is always present, taken from the current status field. FILENAME and PLAYLIST_ID are
     * added only when the caller has them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction("com.example.player.Audioplayer_1598887099_987c67f390.PlaylistManager.broadcast.ERROR");
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentToBroadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentToBroadcast.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intentToBroadcast);
    }
}
