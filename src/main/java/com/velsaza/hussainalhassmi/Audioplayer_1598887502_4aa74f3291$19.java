package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class Audioplayer_1598887502_4aa74f3291$19 implements Runnable {
    final AudioplayerActivity this$0;
    
    Audioplayer_1598887502_4aa74f3291$19(AudioplayerActivity audioplayer_1598887502_4aa74f3291) {
        this$0 = audioplayer_1598887502_4aa74f3291;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
