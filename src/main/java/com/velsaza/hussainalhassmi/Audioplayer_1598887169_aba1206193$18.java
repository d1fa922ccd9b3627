package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887169_aba1206193$18 implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;
	Audioplayer_1598887169_aba1206193$18(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void run() {
		// This path has no track info, so the artist, album, genre and comment are cleared.
		outer.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTimeout(outer);
		// This call drops the earlier dialog 2, so showDialog below builds it anew from the
		// fields set here.
		AudioplayerActivity.resetTrackInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		AudioplayerActivity.fillTrackInfoViews(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
