/*
 * When details for an item arrive, this closes dialog 3, cancels the timeout and fills the
 * activity's info fields. It then shows dialog 2.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887099_987c67f390$17
	implements TrackDetailsListener
{
	final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	Audioplayer_1598887099_987c67f390$17
	(
		AudioplayerActivity audioplayer,
		AudioItem item
	)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audioplayer.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTimeout(audioplayer);

		// Title and file name always come from the item, not from the fetched details.
		audioplayer.infoTitle = item.title;
		if (trackInfo != null)
		{
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoGenre = trackInfo.genre;
		}
		else
		{
			// Null details clear these fields, so values from an earlier track are not shown.
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoFileName = item.fileName;
		AudioplayerActivity.fillTrackInfoViews(audioplayer);
		// Set only after the views are filled, just before the dialog is shown.
		audioplayer.trackInfoReady = true;
		AudioplayerActivity.resetTrackInfoDialog(audioplayer);
		audioplayer.showDialog(2);
	}

}
