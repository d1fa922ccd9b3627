package com.velsaza.hussainalhassmi;

/**
 * Same display path without details: only title and location are kept and the other fields are
 * cleared.
 */
final class Audioplayer_1598887099_987c67f390$18
	implements Runnable
{
	final Audioplayer_1598887099_987c67f390 audioplayer;
	final AudioItem item;
	
	Audioplayer_1598887099_987c67f390$18
	(
		Audioplayer_1598887099_987c67f390 audioplayer,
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
		Audioplayer_1598887099_987c67f390.access$5300(audioplayer);
		Audioplayer_1598887099_987c67f390.access$5500(audioplayer);

		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoLocation = item.location;
		Audioplayer_1598887099_987c67f390.access$5100(audioplayer);
		audioplayer.showTrackInfo = true;
		audioplayer.showDialog(2);
	}

}
