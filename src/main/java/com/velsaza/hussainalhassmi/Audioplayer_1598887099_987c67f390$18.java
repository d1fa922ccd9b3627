package com.velsaza.hussainalhassmi;

/**
 * Same display path without details: only title and file name are kept and the other fields are
 * cleared.
 */
final class Audioplayer_1598887099_987c67f390$18
	implements Runnable
{
	final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	Audioplayer_1598887099_987c67f390$18
	(
		AudioplayerActivity audioplayer,
		AudioItem item
	)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTimeout(audioplayer);
		AudioplayerActivity.resetTrackInfoDialog(audioplayer);

		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoFileName = item.fileName;
		AudioplayerActivity.fillTrackInfoViews(audioplayer);
		audioplayer.trackInfoReady = true;
		audioplayer.showDialog(2);
	}

}
