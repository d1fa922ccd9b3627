package com.velsaza.hussainalhassmi;

/**
 * Fetch callback bound to one AudioItem. A result is handed to the outer player together with that
 * item.
 */
final class Audioplayer_1598887419_6366a25ceb$16 implements TrackFetcher.FetchListener {
   final AudioplayerActivity this$0;
   final AudioItem item;

   @Override
   public final void onStatus(String msg, int errorCode) {
      // Only error codes -3 and -1 keep the message; every other error is dropped.
      if(errorCode == -3 || errorCode == -1){
         this$0.fetchErrorMessage = msg;
      }
   }

   @Override
   public final void onFetched(com.velsaza.hussainalhassmi.PlaylistResult result) {
      AudioplayerActivity.access$3300(this$0, item, result);
   }

    Audioplayer_1598887419_6366a25ceb$16(AudioplayerActivity audioplayer_1598887419_6366a25ceb, AudioItem audioitem) {
        this$0 = audioplayer_1598887419_6366a25ceb;
        item = audioitem;
    }
}
