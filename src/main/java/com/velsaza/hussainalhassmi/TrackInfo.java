/*
 * Holds three metadata strings and a static lookUp that fills them from MediaMetadataRetriever on
 * an AsyncTask. A null result from the background step sends control to onFailure rather than the
 * listener, so the listener never receives null from here.
 */
package com.velsaza.hussainalhassmi;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * What a track's metadata tells of it: its artist, album and genre.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String genre;

	/**
	 * Reads the metadata with MediaMetadataRetriever off the main thread. On the main thread the
	 * listener gets the info, or onFailure runs when the source cannot be read.
	 */
	static void lookUp(final Context context, final Uri uri, final TrackDetailsListener listener,
			final Runnable onFailure)
	{
		new AsyncTask<Void, Void, TrackInfo>()
		{
			@Override
			protected TrackInfo doInBackground(Void... params)
			{
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try
				{
					retriever.setDataSource(context, uri);
					TrackInfo info = new TrackInfo();
					// extractMetadata returns null for a key the source lacks, so any of the three
					// fields may be null.
					info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					return info;
				}
				catch (RuntimeException e)
				{
					// setDataSource reports an unreadable source with a RuntimeException such as
					// IllegalArgumentException, and null here leads to onFailure.
					return null;
				}
				finally
				{
					try
					{
						// release runs on every path; any exception it throws is ignored so that
						// it cannot replace the result.
						retriever.release();
					}
					catch (Exception ignored) { }
				}
			}

			@Override
			protected void onPostExecute(TrackInfo info)
			{
				if (info != null)
				{
					listener.onTrackInfo(info);
				}
				else
				{
					onFailure.run();
				}
			}
		}.execute();
	}
}
