package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887169_aba1206193$17 implements TrackDetailsListener {
	final AudioplayerActivity outer;
	final AudioItem item;
	Audioplayer_1598887169_aba1206193$17(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTimeout(outer);
		outer.infoTitle = item.title;
		// A null trackInfo leaves the artist, album and genre empty instead of stale.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		AudioplayerActivity.fillTrackInfoViews(outer);
		// trackInfoReady is set before resetTrackInfoDialog so that it sees the new fields.
		outer.trackInfoReady = true;
		AudioplayerActivity.resetTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
