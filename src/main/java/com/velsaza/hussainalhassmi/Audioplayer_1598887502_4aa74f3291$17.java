/*
 * Receives track details for one item. It closes dialog 3, cancels the info timeout, fills the
 * activity's info fields (blank artist, album and genre when trackinfo is null), marks the info
 * ready and shows dialog 2.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887502_4aa74f3291$17 implements TrackDetailsListener {
    final AudioItem item;
    final AudioplayerActivity outer;
    
    Audioplayer_1598887502_4aa74f3291$17(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoTimeout(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // Cleared whether or not trackinfo is null, so a comment from an earlier item does not
        // remain.
        outer.infoComment = "";
        outer.infoFileName = item.fileName;
        AudioplayerActivity.fillTrackInfoViews(outer);
        outer.trackInfoReady = true;
        AudioplayerActivity.resetTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
