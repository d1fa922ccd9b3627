/*
 * Hands a fetch for one audio item back to the activity: a fetched result goes with the stored
 * item to playFetchedStream, and status messages are kept only for certain codes.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887584_9ee0e922ef$16 implements TrackFetcher.FetchListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1598887584_9ee0e922ef$16(AudioplayerActivity activity,
                                         AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(PlaylistResult loadResult) {
        AudioplayerActivity.playFetchedStream(this.outer, this.item, loadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message in fetchErrorMessage; any other code returns
        // without changing anything.
        switch (code) {
            case -3:
            case -1:
                this.outer.fetchErrorMessage = message;
                return;
            default:
                return;
        }
    }
}
