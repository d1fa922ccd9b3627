/*
 * Fetch listener that passes a fetched result, together with the item it was created for, to the
 * activity for playback, and keeps certain status messages on the activity.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887358_30574ae6cd$16
    implements TrackFetcher.FetchListener
{

    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1598887358_30574ae6cd$16(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(PlaylistResult result)
    {
        AudioplayerActivity.playFetchedStream(activity, item, result);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // remember the message for these error codes
        if (i == -3 || i == -1)
        {
            // The message is stored on the activity; all other codes are ignored.
            activity.fetchErrorMessage = s;
        }
    }
}
