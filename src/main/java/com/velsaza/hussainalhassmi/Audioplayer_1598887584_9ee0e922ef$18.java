package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887584_9ee0e922ef$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem val$item;

    Audioplayer_1598887584_9ee0e922ef$18(AudioplayerActivity audioplayer_1598887584_9ee0e922ef,
                                         AudioItem audioItem) {
        this.outer = audioplayer_1598887584_9ee0e922ef;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same details dialog as the listener path, but with no track lookup, so every track field
        // is blank.
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        // Here access$5500 runs before the fields are filled, unlike the listener path, where it
        // runs after.
        AudioplayerActivity.access$5500(this.outer);
        this.outer.infoTitle = this.val$item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoFileName = this.val$item.fileName;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
