package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class TrackInfoFailureRunnable
  implements Runnable
{
  final AudioplayerActivity owner;

  TrackInfoFailureRunnable(AudioplayerActivity paramAudioplayer_1598886972_b9ec10ba67)
  {
    this.owner = paramAudioplayer_1598886972_b9ec10ba67;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed and no info dialog follows.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
