package com.velsaza.hussainalhassmi;

/**
 * Forwards fetch results for one item to the activity.
 */
final class Audioplayer_1598887358_30574ae6cd$16
    implements Fetcher.Listener
{

    final Audioplayer_1598887358_30574ae6cd activity;
    final AudioItem item;

    Audioplayer_1598887358_30574ae6cd$16(Audioplayer_1598887358_30574ae6cd activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audioplayer_1598887358_30574ae6cd.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // remember the failed request for these error codes
        if (i == -3 || i == -1)
        {
            activity.lastFailedRequest = s;
        }
    }
}
