package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class Audioplayer_1598887584_9ee0e922ef$19 implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1598887584_9ee0e922ef$19(AudioplayerActivity audioplayer_1598887584_9ee0e922ef) {
        this.outer = audioplayer_1598887584_9ee0e922ef;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first so the message is not hidden behind
        // it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
