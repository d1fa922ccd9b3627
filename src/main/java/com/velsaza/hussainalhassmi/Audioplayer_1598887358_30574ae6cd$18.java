package com.velsaza.hussainalhassmi;

/**
 * Fallback that shows dialog 2 with only the item's title and file name, clearing the other fields so
 * nothing from an earlier track shows.
 */
final class Audioplayer_1598887358_30574ae6cd$18
    implements Runnable
{

    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1598887358_30574ae6cd$18(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTimeout(activity);
        AudioplayerActivity.resetTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        AudioplayerActivity.fillTrackInfoViews(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
