/*
 * Connects a TrackFetcher request to the activity: a fetched result goes to playFetchedStream with
 * the stored item, and status codes -1 or -3 store their message as fetchErrorMessage.
 */
package com.velsaza.hussainalhassmi;

final class ResultFetchListener implements TrackFetcher.FetchListener {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	ResultFetchListener(final AudioplayerActivity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onFetched(final PlaylistResult playlistResult) {
		AudioplayerActivity.playFetchedStream(this.outer, this.item, playlistResult);
	}
	
	@Override
	public final void onStatus(final String s, final int n) {
		if (n == -3 || n == -1) {
			this.outer.fetchErrorMessage = s;
		}
	}
}
