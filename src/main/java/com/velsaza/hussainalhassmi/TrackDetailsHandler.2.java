package com.velsaza.hussainalhassmi;

/**
 * Fills the track info fields from the looked-up details and shows dialog 2.
 */
final class TrackDetailsHandler implements TrackDetailsListener {
	final Audioplayer_1598887297_0873ba0912 outer;
	final AudioItem item;
	
	TrackDetailsHandler(final Audioplayer_1598887297_0873ba0912 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		this.outer.removeDialog(3);
		// The timeout is cancelled first, so it cannot fire after the details have arrived.
		Audioplayer_1598887297_0873ba0912.cancelTrackInfoTimeout(this.outer);
		this.outer.infoTitle = this.item.title;
		// Null details leave artist, album and genre blank rather than null.
		if (ti != null) {
			this.outer.infoArtist = ti.artist;
			this.outer.infoAlbum = ti.album;
			this.outer.infoGenre = ti.genre;
		}
		else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audioplayer_1598887297_0873ba0912.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		Audioplayer_1598887297_0873ba0912.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
