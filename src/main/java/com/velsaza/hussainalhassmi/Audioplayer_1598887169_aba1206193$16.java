package com.velsaza.hussainalhassmi;

/**
 * Forwards fetch results for the item captured when this listener was created.
 */
final class Audioplayer_1598887169_aba1206193$16 implements TrackFetcher.ResultListener {
	final Audioplayer_1598887169_aba1206193 outer;
	final AudioItem item;
	Audioplayer_1598887169_aba1206193$16(Audioplayer_1598887169_aba1206193 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void onResult(LoadResult loadResult) {
        outer.postResult(item, loadResult);
	}

    @Override
    public final void onStatus(String currentURL, int numberOfURLs) {
        // Only the values -3 and -1 record currentURL as lastUrl; all other counts are ignored.
        if (numberOfURLs == -3) {
            outer.lastUrl = currentURL;
        } else if (numberOfURLs == -1) {
            outer.lastUrl = currentURL;
        }
    }
}
