package com.velsaza.hussainalhassmi;

/**
 * Passes fetched results to the activity. Only some errors are recorded.
 */
final class ResultFetchListener implements ResultFetcher.FetchListener {
	final Audioplayer_1598887297_0873ba0912 outer;
	final AudioItem item;
	
	ResultFetchListener(final Audioplayer_1598887297_0873ba0912 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final PlaylistResult playlistResult) {
		Audioplayer_1598887297_0873ba0912.handleFetchedResult(this.outer, this.item, playlistResult);
	}
	
	@Override
	public final void onError(final String s, final int n) {
		// Only codes -3 and -1 store the message. Every other code is ignored.
		if (n == -3 || n == -1) {
			this.outer.errorMessage = s;
		}
	}
}
