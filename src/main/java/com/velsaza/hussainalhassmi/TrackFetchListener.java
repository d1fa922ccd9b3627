package com.velsaza.hussainalhassmi;

/**
 * Passes fetch results for one item to its owner.
 */
final class TrackFetchListener
  implements TrackFetcher.FetchListener
{
  final AudioplayerActivity owner;
  final AudioItem item;

  TrackFetchListener(AudioplayerActivity paramAudioplayer_1598886972_b9ec10ba67, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1598886972_b9ec10ba67;
    this.item = paramAudioItem;
  }

  @Override
  public final void onFetched(PlaylistResult paramPlaylistResult)
  {
    AudioplayerActivity.access$3300(this.owner, this.item, paramPlaylistResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are kept; other codes are dropped, and a later message overwrites an
    // earlier one.
    if ((paramInt == -3) || (paramInt == -1))
      owner.fetchErrorMessage =paramString;
  }
}
