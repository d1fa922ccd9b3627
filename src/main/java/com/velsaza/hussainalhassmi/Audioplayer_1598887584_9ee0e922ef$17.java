/*
 * Receives track details for one audio item and copies them into the activity's info fields,
 * removing dialog 3 and cancelling its timeout first, then showing dialog 2 after trackInfoReady
 * is set.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887584_9ee0e922ef$17 implements TrackDetailsListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1598887584_9ee0e922ef$17(AudioplayerActivity activity,
                                         AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTimeout(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null track sets artist, album and genre to empty strings instead of null; title,
        // comment and file name are set the same way in both cases.
        if (track != null) {
            this.outer.infoArtist = track.artist;
            this.outer.infoAlbum = track.album;
            this.outer.infoGenre = track.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoFileName = this.item.fileName;
        AudioplayerActivity.fillTrackInfoViews(this.outer);
        this.outer.trackInfoReady = true;
        // Here the dialog is reset after the fields are filled and the ready flag is set, just
        // before dialog 2 is shown.
        AudioplayerActivity.resetTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
