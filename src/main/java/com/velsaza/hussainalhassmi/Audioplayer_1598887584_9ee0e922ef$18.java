package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887584_9ee0e922ef$18 implements Runnable {
    final Audioplayer_1598887584_9ee0e922ef outer;
    final AudioItem val$item;

    Audioplayer_1598887584_9ee0e922ef$18(Audioplayer_1598887584_9ee0e922ef audioplayer_1598887584_9ee0e922ef,
                                         AudioItem audioItem) {
        this.outer = audioplayer_1598887584_9ee0e922ef;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same details dialog as the listener path, but with no track lookup, so every track field
        // is blank.
        this.outer.removeDialog(3);
        Audioplayer_1598887584_9ee0e922ef.access$5300(this.outer);
        // Here access$5500 runs before the fields are filled, unlike the listener path, where it
        // runs after.
        Audioplayer_1598887584_9ee0e922ef.access$5500(this.outer);
        this.outer.detailsTitle = this.val$item.title;
        this.outer.detailsArtist = "";
        this.outer.detailsAlbum = "";
        this.outer.detailsGenre = "";
        this.outer.detailsComment = "";
        this.outer.detailsDescription = this.val$item.description;
        Audioplayer_1598887584_9ee0e922ef.access$5100(this.outer);
        this.outer.showingDetails = true;
        this.outer.showDialog(2);
    }
}
