package com.velsaza.hussainalhassmi;

/**
 * Shows the same dialog as TrackDetailsHandler without a lookup, filling only title and file name. Here
 * access$5500 runs before the fields are set.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final AudioplayerActivity owner;
  final AudioItem item;

  ShowTrackInfoRunnable(AudioplayerActivity paramAudioplayer_1598886972_b9ec10ba67, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1598886972_b9ec10ba67;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    AudioplayerActivity.access$5300(owner);
    AudioplayerActivity.access$5500(owner);
    owner.infoTitle =item.title;
    owner.infoArtist =("");
    owner.infoAlbum =("");
    owner.infoGenre =("");
    owner.infoComment =("");
    owner.infoFileName =item.fileName;
    AudioplayerActivity.access$5100(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }
}
