package com.velsaza.hussainalhassmi;

/**
 * Fills the outer player's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1598887419_6366a25ceb$17 implements TrackDetailsListener {
   final AudioplayerActivity this$0;
   final AudioItem item;

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
      this$0.removeDialog(3);
      AudioplayerActivity.access$5300(this$0);
      this$0.infoTitle = item.title;
      // With no details, artist, album and genre become empty so the dialog never shows values
      // from an earlier track.
      if (trackinfo != null) {
         this$0.infoArtist = trackinfo.artist;
         this$0.infoAlbum = trackinfo.album;
         this$0.infoGenre = trackinfo.genre;
      } else {
         this$0.infoArtist = "";
         this$0.infoAlbum = "";
         this$0.infoGenre = "";
      }
      this$0.infoComment = "";
      this$0.infoFileName = item.fileName;
      AudioplayerActivity.access$5100(this$0);
      // Set only after every info field is filled, so readers of the flag see a complete set.
      this$0.trackInfoReady = true;
      AudioplayerActivity.access$5500(this$0);
      this$0.showDialog(2);
   }

    Audioplayer_1598887419_6366a25ceb$17(AudioplayerActivity audioplayer_1598887419_6366a25ceb, AudioItem audioitem) {
        this$0 = audioplayer_1598887419_6366a25ceb;
        item = audioitem;
    }
}
