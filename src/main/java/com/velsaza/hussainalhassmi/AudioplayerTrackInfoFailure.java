/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class AudioplayerTrackInfoFailure
	implements Runnable
{

	AudioplayerTrackInfoFailure(AudioplayerActivity activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final AudioplayerActivity outer;
}
