package com.velsaza.hussainalhassmi;

/**
 * Bound to a single AudioItem; a fetch result is forwarded to the outer activity together with
 * that item.
 */
final class Audioplayer_1598887502_4aa74f3291$16 implements TrackFetcher.FetchListener {
    final AudioItem val$item;
    final AudioplayerActivity this$0;
    
    Audioplayer_1598887502_4aa74f3291$16(AudioplayerActivity audioplayer_1598887502_4aa74f3291, AudioItem audioitem) {
        this$0 = audioplayer_1598887502_4aa74f3291;
        val$item = audioitem;
    }
    
    @Override
    public final void onFetched(PlaylistResult loadresult) {
        AudioplayerActivity.access$3300(this$0, val$item, loadresult);
    }
    
    @Override
    public final void onStatus(String s, int i) {
        // Remember the message for the error codes -3 and -1.
        if (i == -3 || i == -1) {
            this$0.fetchErrorMessage = s;
        }
    }
}
