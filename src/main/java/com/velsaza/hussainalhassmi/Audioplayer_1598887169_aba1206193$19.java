/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class Audioplayer_1598887169_aba1206193$19 implements Runnable {
	final AudioplayerActivity outer;
	Audioplayer_1598887169_aba1206193$19(AudioplayerActivity outer) {
		this.outer = outer;
	}

    @Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
