/*
 * Takes a track-info answer on the main thread. It closes dialog 3, cancels the pending timeout
 * and fills the activity's info fields from the AudioItem and the TrackInfo. Then it updates the
 * views and opens dialog 2. Artist, album or genre may arrive null, because MediaMetadataRetriever
 * returns null for a key the source lacks.
 */
package com.velsaza.hussainalhassmi;

final class AudioplayerTrackInfoListener
	implements TrackDetailsListener
{

	AudioplayerTrackInfoListener(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTimeout(outer);
		outer.infoTitle = item.title;
		// A null info still shows dialog 2, with empty artist, album and genre.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		AudioplayerActivity.fillTrackInfoViews(outer);
		// Every info field is filled in before showDialog(2) is called.
		outer.trackInfoReady = true;
		AudioplayerActivity.resetTrackInfoDialog(outer);
		outer.showDialog(2);
	}

	private final AudioplayerActivity outer;
	private final AudioItem item;
}
