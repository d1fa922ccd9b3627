/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.velsaza.hussainalhassmi;

import android.widget.Toast;

final class Audioplayer_1598887358_30574ae6cd$19
    implements Runnable
{

    final AudioplayerActivity activity;

    Audioplayer_1598887358_30574ae6cd$19(AudioplayerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
