package com.velsaza.hussainalhassmi;

/**
 * Fallback that shows only the item's title and file name. All other info fields are cleared so
 * values from an earlier item do not remain.
 */
final class Audioplayer_1598887502_4aa74f3291$18 implements Runnable {
    final AudioItem item;
    final AudioplayerActivity outer;
    
    Audioplayer_1598887502_4aa74f3291$18(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTimeout(outer);
        AudioplayerActivity.resetTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoFileName = item.fileName;
        AudioplayerActivity.fillTrackInfoViews(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
