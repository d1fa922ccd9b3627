/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the activity.
 */
package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class Audioplayer_1598887502_4aa74f3291$19 implements Runnable {
    final AudioplayerActivity outer;
    
    Audioplayer_1598887502_4aa74f3291$19(AudioplayerActivity activity) {
        outer = activity;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
