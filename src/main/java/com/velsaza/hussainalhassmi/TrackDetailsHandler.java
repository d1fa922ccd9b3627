package com.velsaza.hussainalhassmi;

final class TrackDetailsHandler
  implements TrackDetailsListener
{
  final AudioplayerActivity owner;
  final AudioItem item;

  TrackDetailsHandler(AudioplayerActivity paramAudioplayer_1598886972_b9ec10ba67, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1598886972_b9ec10ba67;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed first. Dialog 2 is shown only after every info field is set and
    // trackInfoReady is true.
    this.owner.removeDialog(3);
    AudioplayerActivity.access$5300(this.owner);
    owner.infoTitle =item.title;
    // A null result still shows the dialog, with artist, album and genre blank. The comment is
    // always blank.
    if (paramTrackInfo != null) {
      owner.infoArtist =paramTrackInfo.artist;
      owner.infoAlbum =paramTrackInfo.album;
      owner.infoGenre =paramTrackInfo.genre;
    } else {
      owner.infoArtist =("");
      owner.infoAlbum =("");
      owner.infoGenre =("");
    }
    owner.infoComment =("");
    owner.infoFileName =item.fileName;
    AudioplayerActivity.access$5100(this.owner);
    this.owner.trackInfoReady = true;
    AudioplayerActivity.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
