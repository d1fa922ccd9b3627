package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class Audioplayer_1598887584_9ee0e922ef$19 implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1598887584_9ee0e922ef$19(AudioplayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not hidden behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
