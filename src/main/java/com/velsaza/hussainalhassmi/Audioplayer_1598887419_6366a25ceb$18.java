package com.velsaza.hussainalhassmi;

/**
 * Shows dialog 2 with only the item's title and file name; artist, album, genre and comment are
 * cleared.
 */
final class Audioplayer_1598887419_6366a25ceb$18 implements Runnable {
   final AudioplayerActivity outer;
   final AudioItem item;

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

    Audioplayer_1598887419_6366a25ceb$18(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }
}
