/*
 * Passes a fetch result for one item to the activity for playback. It keeps the status text only
 * for error codes -3 and -1; any other code leaves the last stored message as it was.
 */
package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887099_987c67f390$16
	implements TrackFetcher.FetchListener
{
	final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	Audioplayer_1598887099_987c67f390$16
	(
		AudioplayerActivity audioplayer,
		AudioItem	item
	)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onFetched(PlaylistResult result)
	{
		AudioplayerActivity.playFetchedStream(audioplayer, item, result);
	}

	@Override
	public final void onStatus(String status, int err)
	{
		// Only these codes keep the message for later display.
		if (err == -3 || err == -1)
		{
			audioplayer.fetchErrorMessage = status;
		}
	}

}
