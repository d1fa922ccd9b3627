/*
 * Listens to a TrackFetcher fetch for one AudioItem, handing a fetched result to the activity's
 * playFetchedStream.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887419_6366a25ceb$16 implements TrackFetcher.FetchListener {
   final AudioplayerActivity outer;
   final AudioItem item;

   @Override
   public final void onStatus(String msg, int errorCode) {
      // Only codes -3 and -1 overwrite fetchErrorMessage; other statuses are ignored.
      if(errorCode == -3 || errorCode == -1){
         outer.fetchErrorMessage = msg;
      }
   }

   @Override
   public final void onFetched(PlaylistResult result) {
      AudioplayerActivity.playFetchedStream(outer, item, result);
   }

    Audioplayer_1598887419_6366a25ceb$16(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }
}
