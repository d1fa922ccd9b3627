/*
 * Runnable for the activity's failed track-info path: it shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class TrackInfoFailureRunnable
  implements Runnable
{
  final AudioplayerActivity owner;

  TrackInfoFailureRunnable(AudioplayerActivity owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed and no info dialog follows.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
