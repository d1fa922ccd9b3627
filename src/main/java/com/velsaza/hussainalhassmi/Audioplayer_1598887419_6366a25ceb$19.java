package com.velsaza.hussainalhassmi;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1598887419_6366a25ceb$19 implements Runnable {
   final AudioplayerActivity this$0;

   @Override
   public final void run() {
      this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }

    Audioplayer_1598887419_6366a25ceb$19(AudioplayerActivity audioplayer_1598887419_6366a25ceb) {
        this$0 = audioplayer_1598887419_6366a25ceb;
    }
}
