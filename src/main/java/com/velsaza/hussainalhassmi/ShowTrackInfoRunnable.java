package com.velsaza.hussainalhassmi;

/**
 * Shows the same dialog as TrackDetailsHandler without a lookup, filling only title and file name. Here
 * resetTrackInfoDialog runs before the fields are set.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final AudioplayerActivity owner;
  final AudioItem item;

  ShowTrackInfoRunnable(AudioplayerActivity owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoTimeout(owner);
    AudioplayerActivity.resetTrackInfoDialog(owner);
    owner.infoTitle =item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoFileName =item.fileName;
    AudioplayerActivity.fillTrackInfoViews(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }
}
