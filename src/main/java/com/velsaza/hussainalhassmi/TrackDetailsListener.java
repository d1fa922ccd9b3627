/*
 * Package-private; AudioplayerTrackInfoListener implements it to fill the info dialog.
 */
package com.velsaza.hussainalhassmi;

/**
 * Answered on the main thread with what a track-info lookup found.
 */
interface TrackDetailsListener
{
	void onTrackInfo(TrackInfo info);
}
