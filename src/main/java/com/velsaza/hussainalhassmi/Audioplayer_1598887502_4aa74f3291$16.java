package com.velsaza.hussainalhassmi;

/**
 * Bound to a single AudioItem; a fetch result is forwarded to the outer activity together with
 * that item.
 */
final class Audioplayer_1598887502_4aa74f3291$16 implements TrackFetcher.ResultListener {
    final AudioItem val$item;
    final Audioplayer_1598887502_4aa74f3291 this$0;
    
    Audioplayer_1598887502_4aa74f3291$16(Audioplayer_1598887502_4aa74f3291 audioplayer_1598887502_4aa74f3291, AudioItem audioitem) {
        this$0 = audioplayer_1598887502_4aa74f3291;
        val$item = audioitem;
    }
    
    @Override
    public final void onResult(LoadResult loadresult) {
        Audioplayer_1598887502_4aa74f3291.access$3300(this$0, val$item, loadresult);
    }
    
    @Override
    public final void onStatus(String s, int i) {
        // Remember the message for the error codes -3 and -1.
        if (i == -3 || i == -1) {
            this$0.lastErrorMessage = s;
        }
    }
}
