/*
 * Passes a TrackFetcher result on to AudioplayerActivity.playFetchedStream and keeps a failure's
 * message in fetchErrorMessage. TrackFetcher always calls onStatus before onFetched, so the
 * message is in place when the stream is handed over.
 */
package com.velsaza.hussainalhassmi;

final class AudioplayerFetchListener
	implements TrackFetcher.FetchListener
{

	AudioplayerFetchListener(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onFetched(PlaylistResult result)
	{
		AudioplayerActivity.playFetchedStream(outer, item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 record the message. Every other code is ignored.
		if (code == -3 || code == -1)
			outer.fetchErrorMessage = message;
	}

	private final AudioplayerActivity outer;
	private final AudioItem item;
}
