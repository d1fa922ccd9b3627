/*
 * Closes dialog 3, cancels the track-info timeout, fills the activity's info fields from the item
 * and the fetched details, marks the info ready and shows dialog 2.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887419_6366a25ceb$17 implements TrackDetailsListener {
   final AudioplayerActivity outer;
   final AudioItem item;

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
      outer.removeDialog(3);
      AudioplayerActivity.cancelTrackInfoTimeout(outer);
      outer.infoTitle = item.title;
      // A null result leaves artist, album and genre empty, so no values from an earlier track
      // remain in the views.
      if (trackinfo != null) {
         outer.infoArtist = trackinfo.artist;
         outer.infoAlbum = trackinfo.album;
         outer.infoGenre = trackinfo.genre;
      } else {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoGenre = "";
      }
      outer.infoComment = "";
      outer.infoFileName = item.fileName;
      AudioplayerActivity.fillTrackInfoViews(outer);
      outer.trackInfoReady = true;
      AudioplayerActivity.resetTrackInfoDialog(outer);
      outer.showDialog(2);
   }

    Audioplayer_1598887419_6366a25ceb$17(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }
}
