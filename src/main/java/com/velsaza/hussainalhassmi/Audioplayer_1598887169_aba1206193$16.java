/*
 * Callback for a track fetch made on behalf of one AudioItem. A finished fetch is passed back to
 * the activity with that item, and selected status codes store their message on the activity.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887169_aba1206193$16 implements TrackFetcher.FetchListener {
	final AudioplayerActivity outer;
	final AudioItem item;
	Audioplayer_1598887169_aba1206193$16(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void onFetched(PlaylistResult loadResult) {
        // The item captured at construction is forwarded together with the result, so the activity
        // plays the stream for the item that started the fetch.
        AudioplayerActivity.playFetchedStream(outer, item, loadResult);
	}

    @Override
    public final void onStatus(String message, int code) {
        // Only the values -3 and -1 record the message as fetchErrorMessage; all other codes are ignored.
        if (code == -3) {
            outer.fetchErrorMessage = message;
        } else if (code == -1) {
            outer.fetchErrorMessage = message;
        }
    }
}
