/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each step's status is
 * saved in private SharedPreferences, so other components can poll it through readStatus and the
 * is* helpers, and results go out as local broadcasts whose actions start with getPrefix(). A load
 * reads a file through Playlist.PlaylistLoader, checks its age, and publishes the playlist to the
 * static currentPlaylist and to AudioService. Expand and save work on whatever currentPlaylist
 * holds, so a load or setCurrentPlaylist must come first. Cancel requests are caught in
 * onStartCommand on the main thread, because onHandleIntent handles queued intents one at a time.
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

public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * onHandleIntent dispatches on these action strings; CANCEL does its work in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.example.app.Audioplayer_1598887169_aba1206193.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.app.Audioplayer_1598887169_aba1206193.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.app.Audioplayer_1598887169_aba1206193.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.app.Audioplayer_1598887169_aba1206193.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.example.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.example.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.example.app.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.app.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * readStatus and putStatus share this preferences file, and the status is stored under the key
	 * "STATUS".
	 */
	private static final String PREFS_NAME = "com.example.app.Audioplayer_1598887169_aba1206193.PlaylistManager";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields, rather than locals, so onStartCommand and onDestroy can reach the running
	 * loader or expander to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; a successful load or expand replaces it,
	 * and so does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public AudioplayerPlaylistManager()
	{
		super("Audioplayer_1598887169_aba1206193_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check; without this extra, onHandleIntent would fall
	 * back to one day.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, not found, failed to read, or the loader was
	 * cancelled or failed. In the last two cases no status is set, so the status stays LOADING.
	 * Example: with a max age of 86,400,000 ms and a file stamped 25 hours ago, the age is
	 * 90,000,000 > 86,400,000, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started, not after the read.
                long timeStampNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long ageInMillisecs = timeStampNow - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e1)
            {
                // This catch has to come before the IOException one, because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e2)
            {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;
	}

    /**
     * Reads the persisted status and needs no service instance. It returns UNKNOWN when the key is
     * absent; valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences shared = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (shared != null)
        {
            if (shared.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	/**
	 * Receivers must register for this prefix plus "broadcast.PLAYLIST_LOADED",
	 * "broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"
	 * or "broadcast.ERROR".
	 */
	public static String getPrefix()
	{
		return "com.example.app.Audioplayer_1598887169_aba1206193.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * Updates the in-memory field and the preferences together, so broadcastError's status extra
     * and readStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", status);
    }

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success returns early to skip that path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !filename.equals(""))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, but because status is SAVING, onDestroy leaves this
            // loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences shared = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (shared != null)
        {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell which operation failed and why. The filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    /**
     * All three helpers read the persisted status, not the field, so they can be called from other
     * components through any ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override public void onDestroy()
	{
		// A loader that is still running or pending is marked cancelled unless a save is in
		// progress. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
                // LOADING is set before the filename is checked, so isLoadingOrExpanding is true
                // even for a request that is about to fail.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; loadIntent always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !filename.equals(""))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The check counts the cancel flag, a cancelled loader, and any cancelled
                    // expander still held from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // The NOT_LOADED broadcast carries the current status, so receivers can
                        // tell STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent parentBroadcastIntent = new Intent();
                                parentBroadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                parentBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                parentBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                parentBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(parentBroadcastIntent);
                            }
                        }
                        else
                        {
                            Intent parentBroadcastIntent = new Intent();
                            parentBroadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            parentBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            parentBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            parentBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(parentBroadcastIntent);
                        }
                    }
				}
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			}
			else if (ACTION_EXPAND.equals(action))
			{
                setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
                if (playlist != null)
				{
					final String playlistId = playlist.id;
					// A missing resource extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is true, but savePlaylist
					// then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded = null;
					// The cancel flag is checked before any resources are read, so a cancelled
					// expand does no work.
					if (cancelled)
					{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes the current playlist's id and title, and the
							// lines below copy the author, image, description and category, so the
							// expanded playlist keeps its metadata.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] urls = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

								// The four arrays go to addTracks in parallel order: urls, titles,
								// descriptions, track types.
								expanded = expander.addTracks(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
                    // Cancellation outranks a built result; a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent parentBroadcastIntent = new Intent();
                            parentBroadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            parentBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            parentBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(parentBroadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status goes EXPANDED →
                        // SAVING → SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
				}
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
			else if (ACTION_SAVE.equals(action))
			{
                // With no currentPlaylist loaded, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	/**
	 * This runs on the main thread as soon as the intent is delivered, ahead of the queued work.
	 * The cancel intent is still passed to super, so it is also queued and reaches onHandleIntent,
	 * which does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				// The loader is cancelled by setting its state directly, while the expander uses
				// cancel(); the worker checks both states after its current step.
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf without a start id asks the service to stop no matter which other start
			// requests are still queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
