package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887169_aba1206193$18 implements Runnable {
	final Audioplayer_1598887169_aba1206193 outer;
	final AudioItem item;
	Audioplayer_1598887169_aba1206193$18(Audioplayer_1598887169_aba1206193 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void run() {
		// This path has no track info, so the title, artist, genre and homepage are cleared.
		outer.removeDialog(3);
		outer.infoUnavailable();
		// This call runs before the fields are reset and before trackInfoReady is set, so it sees
		// the earlier values.
		outer.updatePlayerInfo();
		outer.item_page = item.page;
		outer.item_title = "";
		outer.item_artist = "";
		outer.item_genre = "";
		outer.item_homepage = "";
		outer.item_content = item.content;
		outer.addHistory();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
