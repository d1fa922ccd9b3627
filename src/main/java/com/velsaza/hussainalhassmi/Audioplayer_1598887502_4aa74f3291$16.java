/*
 * Listener bound to one audio item. It passes a fetched result to the activity's playFetchedStream
 * along with that item, and stores selected status messages in the activity's fetchErrorMessage.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887502_4aa74f3291$16 implements TrackFetcher.FetchListener {
    final AudioItem item;
    final AudioplayerActivity outer;
    
    Audioplayer_1598887502_4aa74f3291$16(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }
    
    @Override
    public final void onFetched(PlaylistResult loadresult) {
        AudioplayerActivity.playFetchedStream(outer, item, loadresult);
    }
    
    @Override
    public final void onStatus(String s, int i) {
        // Remember the message for the error codes -3 and -1.
        if (i == -3 || i == -1) {
            outer.fetchErrorMessage = s;
        }
    }
}
