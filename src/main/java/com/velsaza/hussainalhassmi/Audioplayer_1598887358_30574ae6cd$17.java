/*
 * Track-details listener that removes dialog 3, cancels the activity's track-info timeout, and
 * fills the activity's info fields from the returned TrackInfo, or with blanks when it is null. It
 * then refreshes the views, resets the dialog and shows dialog 2.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887358_30574ae6cd$17
    implements TrackDetailsListener
{

    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1598887358_30574ae6cd$17(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTimeout(activity);
        activity.infoTitle = item.title;
        if (info != null)
        {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is cleared even when info is present, so no earlier track's comment
        // carries over.
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        AudioplayerActivity.fillTrackInfoViews(activity);
        // trackInfoReady is set before resetTrackInfoDialog runs and before the dialog is shown.
        activity.trackInfoReady = true;
        AudioplayerActivity.resetTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
