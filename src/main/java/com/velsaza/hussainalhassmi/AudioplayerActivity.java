/*
 * Drives the screen from AudioplayerPlaylistManager's local broadcasts. onCreate registers for
 * four playlist outcomes and starts a load. A missing playlist leads to expandPlaylist, and a
 * loaded or expanded one is read back with getCurrentPlaylist and shown. Track taps become
 * SoundboardService intents: PLAY with the whole playlist, or URL with the first stream fetched
 * for an m3u track. The info button starts a lookup guarded by a timeout, and helper classes
 * finish it through the static methods that fill the fields, cancel the timeout and rebuild dialog
 * 2.
 */
package com.velsaza.hussainalhassmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player screen: lists the playlist that AudioplayerPlaylistManager loads (or, on the first
 * run, expands from the bundled arrays and saves). A tap plays a track through SoundboardService;
 * a row's info button shows the track's metadata in dialog 2.
 */
public class AudioplayerActivity
	extends Activity
{
	/**
	 * Each extra key is this prefix plus a name such as STATUS or FILENAME.
	 */
	private static final String EXTRA = "com.example.app.PlaylistManager.extra.";
	/** How long the track-info lookup may take before dialog 2 shows without its metadata. */
	private static final long TRACK_INFO_TIMEOUT_MILLISECS = 5000L;

	/**
	 * Shown when a fetch returns no streams, and cleared before each fetch.
	 */
	String fetchErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFileName;
	/** False while a lookup runs; dialog 2 is only built once its fields are filled in. */
	boolean trackInfoReady;

	private final Handler handler = new Handler();
	private Runnable trackInfoTimeout;
	private View trackInfoView;
	private Playlist playlist;
	private final TrackAdapter adapter = new TrackAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Removing the prefix leaves broadcast.<outcome>; the filter admits only four
			// outcomes, so the final else handles PLAYLIST_LOADED and PLAYLIST_EXPANDED.
			String action = intent.getAction().substring(AudioplayerPlaylistManager.getPrefix().length());
			if (action.equals("broadcast.PLAYLIST_NOT_LOADED"))
			{
				expandPlaylist();
			}
			else if (action.equals("broadcast.ERROR"))
			{
				Toast.makeText(AudioplayerActivity.this, getString(R.string.playlist_error,
						intent.getStringExtra(EXTRA + "STATUS")), Toast.LENGTH_LONG).show();
			}
			else
			{
				playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		RecyclerView list = findViewById(R.id.track_list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
		{
			filter.addAction(AudioplayerPlaylistManager.getPrefix() + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The receiver is registered before the load starts, so no outcome is missed.
		startService(AudioplayerPlaylistManager.loadIntent(this, playlistFile()));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// This removes a pending track-info timeout too, so it cannot run against a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private String playlistFile()
	{
		return getString(R.string.playlist_id);
	}

	/** No saved playlist: its header comes from the app's strings, its tracks from the arrays. */
	private void expandPlaylist()
	{
		Playlist header = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
		header.author = getString(R.string.playlist_author);
		header.imageUrl = getString(R.string.playlist_image_url);
		header.description = getString(R.string.playlist_description);
		header.category = getString(R.string.playlist_category);
		// The header, carrying the id, title and other header fields, becomes the current playlist
		// before EXPAND starts.
		AudioplayerPlaylistManager.setCurrentPlaylist(header);

		Intent intent = new Intent(AudioplayerPlaylistManager.getPrefix() + "action.EXPAND");
		intent.setClass(this, AudioplayerPlaylistManager.class);
		// The arrays are sent as resource ids, not as their contents.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		// This is the same file name that onCreate loads from.
		intent.putExtra(EXTRA + "FILENAME", playlistFile());
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void playTrack(int index)
	{
		AudioItem item = playlist.tracks.get(index);
		if ("m3u".equals(item.trackType))
		{
			// Cleared so a message from an earlier fetch is not shown for this one.
			fetchErrorMessage = null;
			TrackFetcher.fetch(AudioService.sourceOf(this, item), new AudioplayerFetchListener(this, item));
			return;
		}
		Intent intent = new Intent("com.example.player.soundboard.action.PLAY");
		intent.setClass(this, SoundboardService.class);
		// These keys are AudioService's EXTRA_PLAYLIST and EXTRA_TRACK_INDEX; the service keeps
		// its own copy instead if one with this id is already kept.
		intent.putExtra("com.example.player.extra.PLAYLIST", playlist);
		intent.putExtra("com.example.player.extra.TRACK_INDEX", index);
		startService(intent);
	}

	/** Plays the first stream of a fetched remote playlist, or shows why there is none. */
	static void playFetchedStream(AudioplayerActivity activity, AudioItem item, PlaylistResult result)
	{
		// An empty result shows whatever fetchErrorMessage holds by then.
		if (result.urls.isEmpty())
		{
			Toast.makeText(activity, activity.fetchErrorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent("com.example.player.soundboard.action.URL");
		intent.setClass(activity, SoundboardService.class);
		// The keys match AudioService's EXTRA_URL and EXTRA_TITLE, so the notification shows the
		// track's title, not the stream URL.
		intent.putExtra("com.example.player.extra.URL", result.urls.get(0));
		intent.putExtra("com.example.player.extra.TITLE", item.title);
		activity.startService(intent);
	}

	private void showTrackInfo(AudioItem item)
	{
		// Cleared first so that a showDialog(2) before the lookup ends builds nothing.
		trackInfoReady = false;
		showDialog(3);
		trackInfoTimeout = new AudioplayerTrackInfoTimeout(this, item);
		// If the lookup takes longer than five seconds, the timeout runnable runs on this handler.
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
		TrackInfo.lookUp(this, Uri.parse(AudioService.sourceOf(this, item)), new AudioplayerTrackInfoListener(this, item), new Runnable()
		{
			@Override
			public void run()
			{
				cancelTrackInfoTimeout(AudioplayerActivity.this);
				// The failure is posted through the handler so it runs on the thread the activity
				// was created on, after the timeout has been cancelled.
				handler.post(new AudioplayerTrackInfoFailure(AudioplayerActivity.this));
			}
		});
	}

	/** Cancels the pending track-info timeout. */
	static void cancelTrackInfoTimeout(AudioplayerActivity activity)
	{
		if (activity.trackInfoTimeout != null)
		{
			// The field is nulled, so a second call does nothing.
			activity.handler.removeCallbacks(activity.trackInfoTimeout);
			activity.trackInfoTimeout = null;
		}
	}

	/** Puts the info fields into dialog 2's views, when it has been built. */
	static void fillTrackInfoViews(AudioplayerActivity activity)
	{
		View view = activity.trackInfoView;
		// Before dialog 2 exists there are no views; onCreateDialog calls this again once it
		// inflates them.
		if (view != null)
		{
			((TextView) view.findViewById(R.id.info_title)).setText(activity.infoTitle);
			activity.setInfo(R.id.info_artist, R.string.track_info_artist, activity.infoArtist);
			activity.setInfo(R.id.info_album, R.string.track_info_album, activity.infoAlbum);
			activity.setInfo(R.id.info_genre, R.string.track_info_genre, activity.infoGenre);
			activity.setInfo(R.id.info_comment, R.string.track_info_comment, activity.infoComment);
			activity.setInfo(R.id.info_file_name, R.string.track_info_file_name, activity.infoFileName);
		}
	}

	/**
	 * A null value is shown as an empty string inside the label's format.
	 */
	private void setInfo(int viewId, int formatId, String value)
	{
		((TextView) trackInfoView.findViewById(viewId)).setText(getString(formatId, value == null ? "" : value));
	}

	/** Drops dialog 2, so that the next showDialog(2) builds it anew from the fields. */
	static void resetTrackInfoDialog(AudioplayerActivity activity)
	{
		// Activity keeps a managed dialog after its first onCreateDialog, so without this the next
		// showDialog(2) would show the old track's info.
		activity.removeDialog(2);
		activity.trackInfoView = null;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			// Dialog 3 is a managed dialog too, so the same progress dialog is reused on later
			// lookups.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == 2 && trackInfoReady)
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
			fillTrackInfoViews(this);
			return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
		}
		// Activity's default returns null, so a showDialog(2) while trackInfoReady is false shows
		// nothing.
		return super.onCreateDialog(id);
	}

	static final class TrackHolder
		extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TintableImageView info;

		TrackHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.track_title);
			info = row.findViewById(R.id.track_info);
		}
	}

	/** One row a track: a tap on it plays the track, its info button shows the track's info. */
	final class TrackAdapter
		extends RecyclerView.Adapter<TrackHolder>
	{
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final TrackHolder holder = new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The position is read at click time, so a recycled row plays the track it
					// shows now.
					playTrack(holder.getAdapterPosition());
				}
			});
			holder.info.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showTrackInfo(playlist.tracks.get(holder.getAdapterPosition()));
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
			holder.title.setText(playlist.tracks.get(position).title);
		}

		@Override
		public int getItemCount()
		{
			// There are zero rows until a playlist arrives, so onBindViewHolder never reads a null
			// playlist.
			return playlist == null ? 0 : playlist.tracks.size();
		}
	}
}
