package com.velsaza.hussainalhassmi;

/**
 * Forwards the load result to the outer activity together with the item captured at creation.
 */
final class Audioplayer_1598887584_9ee0e922ef$16 implements ResultLoader.ResultListener {
    final Audioplayer_1598887584_9ee0e922ef outer;
    final AudioItem val$item;

    Audioplayer_1598887584_9ee0e922ef$16(Audioplayer_1598887584_9ee0e922ef audioplayer_1598887584_9ee0e922ef,
                                         AudioItem audioItem) {
        this.outer =audioplayer_1598887584_9ee0e922ef;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1598887584_9ee0e922ef.access$3300(this.outer, this.val$item, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; all other codes are dropped silently.
        switch (code) {
            case -3:
            case -1:
                this.outer.errorMessage = message;
                return;
            default:
                return;
        }
    }
}
