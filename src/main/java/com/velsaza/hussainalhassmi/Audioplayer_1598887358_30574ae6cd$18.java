package com.velsaza.hussainalhassmi;

/**
 * Fallback that shows dialog 2 with only the item's title and path, clearing the other fields so
 * nothing from an earlier track shows.
 */
final class Audioplayer_1598887358_30574ae6cd$18
    implements Runnable
{

    final Audioplayer_1598887358_30574ae6cd activity;
    final AudioItem item;

    Audioplayer_1598887358_30574ae6cd$18(Audioplayer_1598887358_30574ae6cd activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1598887358_30574ae6cd.access$5300(activity);
        Audioplayer_1598887358_30574ae6cd.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1598887358_30574ae6cd.access$5100(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
