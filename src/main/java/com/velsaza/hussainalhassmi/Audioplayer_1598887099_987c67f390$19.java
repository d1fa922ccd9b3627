/*
 * Closes dialog 3, as the success handlers also do, but shows a long toast instead of the info
 * dialog.
 */
package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class Audioplayer_1598887099_987c67f390$19
	implements Runnable
{
	final AudioplayerActivity audioplayer;
	
	Audioplayer_1598887099_987c67f390$19
	(
		AudioplayerActivity audioplayer
	)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
