/*
 * Fallback run for one audio item that shows dialog 2 with only the item's title and file name,
 * after removing dialog 3 and cancelling its timeout.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887584_9ee0e922ef$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1598887584_9ee0e922ef$18(AudioplayerActivity activity,
                                         AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTimeout(this.outer);
        // Here resetTrackInfoDialog runs before the fields are filled, unlike the listener path, where it
        // runs after.
        AudioplayerActivity.resetTrackInfoDialog(this.outer);
        // Each field other than title and file name is set to an empty string, so values from an
        // earlier track do not carry over.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoFileName = this.item.fileName;
        AudioplayerActivity.fillTrackInfoViews(this.outer);
        // The ready flag is set only after the views are filled, just before dialog 2 is shown.
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
