package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887584_9ee0e922ef$17 implements TrackDetailsListener {
    final Audioplayer_1598887584_9ee0e922ef outer;
    final AudioItem val$item;

    Audioplayer_1598887584_9ee0e922ef$17(Audioplayer_1598887584_9ee0e922ef audioplayer_1598887584_9ee0e922ef,
                                         AudioItem audioItem) {
        this.outer = audioplayer_1598887584_9ee0e922ef;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        this.outer.removeDialog(3);
        Audioplayer_1598887584_9ee0e922ef.access$5300(this.outer);
        this.outer.detailsTitle = this.val$item.title;
        // A null track leaves artist, album and genre blank instead of stale values.
        if (track != null) {
            this.outer.detailsArtist = track.artist;
            this.outer.detailsAlbum = track.album;
            this.outer.detailsGenre = track.genre;
        } else {
            this.outer.detailsArtist = "";
            this.outer.detailsAlbum = "";
            this.outer.detailsGenre = "";
        }
        // The comment is always cleared, even when track details exist.
        this.outer.detailsComment = "";
        this.outer.detailsDescription = this.val$item.description;
        Audioplayer_1598887584_9ee0e922ef.access$5100(this.outer);
        this.outer.showingDetails = true;
        Audioplayer_1598887584_9ee0e922ef.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
