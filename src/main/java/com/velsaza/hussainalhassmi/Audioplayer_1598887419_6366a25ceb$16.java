package com.velsaza.hussainalhassmi;

/**
 * Fetch callback bound to one AudioItem. A result is handed to the outer player together with that
 * item.
 */
final class Audioplayer_1598887419_6366a25ceb$16 implements TrackFetcher.FetchListener {
   final Audioplayer_1598887419_6366a25ceb this$0;
   final AudioItem item;

   @Override
   public final void onError(String msg, int errorCode) {
      // Only error codes -3 and -1 keep the message; every other error is dropped.
      if(errorCode == -3 || errorCode == -1){
         this$0.lastErrorMessage = msg;
      }
   }

   @Override
   public final void onResult(com.velsaza.hussainalhassmi.PlaylistResult result) {
      Audioplayer_1598887419_6366a25ceb.access$3300(this$0, item, result);
   }

    Audioplayer_1598887419_6366a25ceb$16(Audioplayer_1598887419_6366a25ceb audioplayer_1598887419_6366a25ceb, AudioItem audioitem) {
        this$0 = audioplayer_1598887419_6366a25ceb;
        item = audioitem;
    }
}
