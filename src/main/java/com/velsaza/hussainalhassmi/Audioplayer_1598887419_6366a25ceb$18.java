package com.velsaza.hussainalhassmi;

/**
 * Shows dialog 2 with only the item's title and file name; artist, album, genre and comment are
 * cleared.
 */
final class Audioplayer_1598887419_6366a25ceb$18 implements Runnable {
   final AudioplayerActivity this$0;
   final AudioItem item;

   @Override
   public final void run() {
      this$0.removeDialog(3);
      AudioplayerActivity.access$5300(this$0);
      AudioplayerActivity.access$5500(this$0);
      this$0.infoTitle = item.title;
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
      this$0.infoComment = "";
      this$0.infoFileName = item.fileName;
      AudioplayerActivity.access$5100(this$0);
      this$0.trackInfoReady = true;
      this$0.showDialog(2);
   }

    Audioplayer_1598887419_6366a25ceb$18(AudioplayerActivity audioplayer_1598887419_6366a25ceb, AudioItem audioitem) {
        this$0 = audioplayer_1598887419_6366a25ceb;
        item = audioitem;
    }
}
