/*
 * Closes dialog 3, cancels the track-info timeout and resets the info dialog. It then sets the
 * activity's info fields from the AudioItem alone, marks trackInfoReady and opens dialog 2, the
 * same path the listener takes.
 */
package com.velsaza.hussainalhassmi;

final class AudioplayerTrackInfoTimeout
	implements Runnable
{

	AudioplayerTrackInfoTimeout(AudioplayerActivity activity, AudioItem audioItem)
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
		AudioplayerActivity.cancelTrackInfoTimeout(outer);
		AudioplayerActivity.resetTrackInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		AudioplayerActivity.fillTrackInfoViews(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

	private final AudioplayerActivity outer;
	private final AudioItem item;
}
