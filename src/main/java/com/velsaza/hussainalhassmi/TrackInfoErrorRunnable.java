/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioplayerActivity outer;
	
	TrackInfoErrorRunnable(final AudioplayerActivity activity) {
		this.outer = activity;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
