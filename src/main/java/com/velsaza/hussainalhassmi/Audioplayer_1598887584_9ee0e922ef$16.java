package com.velsaza.hussainalhassmi;

/**
 * Forwards the load result to the outer activity together with the item captured at creation.
 */
final class Audioplayer_1598887584_9ee0e922ef$16 implements TrackFetcher.FetchListener {
    final AudioplayerActivity outer;
    final AudioItem val$item;

    Audioplayer_1598887584_9ee0e922ef$16(AudioplayerActivity audioplayer_1598887584_9ee0e922ef,
                                         AudioItem audioItem) {
        this.outer =audioplayer_1598887584_9ee0e922ef;
        this.val$item = audioItem;
    }

    @Override
    public final void onFetched(PlaylistResult loadResult) {
        AudioplayerActivity.access$3300(this.outer, this.val$item, loadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message; all other codes are dropped silently.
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
