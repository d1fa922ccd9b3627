/*
 * Passes a fetch result for one AudioItem to the activity to play, and keeps the message of status
 * codes -3 and -1 as the activity's fetch error.
 */
package com.velsaza.hussainalhassmi;

final class TrackFetchListener
  implements TrackFetcher.FetchListener
{
  final AudioplayerActivity owner;
  final AudioItem item;

  TrackFetchListener(AudioplayerActivity owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onFetched(PlaylistResult result)
  {
    AudioplayerActivity.playFetchedStream(this.owner, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1))
      owner.fetchErrorMessage = message;
  }
}
