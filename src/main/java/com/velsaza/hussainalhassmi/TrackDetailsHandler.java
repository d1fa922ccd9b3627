/*
 * Callback for a track-info lookup: it removes dialog 3, cancels the info timeout, fills the
 * activity's info fields from the item and the returned TrackInfo, then shows dialog 2.
 */
package com.velsaza.hussainalhassmi;

final class TrackDetailsHandler
  implements TrackDetailsListener
{
  final AudioplayerActivity owner;
  final AudioItem item;

  TrackDetailsHandler(AudioplayerActivity owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoTimeout(this.owner);
    owner.infoTitle =item.title;
    // A null info still shows the dialog, with artist, album and genre left blank.
    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoGenre = info.genre;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoFileName =item.fileName;
    AudioplayerActivity.fillTrackInfoViews(this.owner);
    this.owner.trackInfoReady = true;
    // The reset runs after the views are filled.
    AudioplayerActivity.resetTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
