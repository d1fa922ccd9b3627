package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887169_aba1206193$17 implements TrackInfoCallback {
	final Audioplayer_1598887169_aba1206193 outer;
	final AudioItem item;
	Audioplayer_1598887169_aba1206193$17(Audioplayer_1598887169_aba1206193 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.infoUnavailable();
		outer.item_page = item.page;
		// A null trackInfo leaves the title, artist and genre empty instead of stale.
		if (trackInfo != null) {
			outer.item_title = trackInfo.title;
			outer.item_artist = trackInfo.artist;
			outer.item_genre = trackInfo.genre;
		} else {
			outer.item_title = "";
			outer.item_artist = "";
			outer.item_genre = "";
		}
		outer.item_homepage = "";
		outer.item_content = item.content;
		outer.addHistory();
		// trackInfoReady is set before updatePlayerInfo so that the update sees the new fields.
		outer.trackInfoReady = true;
		outer.updatePlayerInfo();
		outer.showDialog(2);
	}
}
