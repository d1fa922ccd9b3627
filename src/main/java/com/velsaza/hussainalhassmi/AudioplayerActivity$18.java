package com.velsaza.hussainalhassmi;

final class AudioplayerActivity$18
	implements Runnable
{

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog 2 as a successful lookup, with only the title and file name filled
		// in.
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		AudioplayerActivity.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		AudioplayerActivity.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

	private final AudioplayerActivity outer;
	private final AudioItem item;
}
