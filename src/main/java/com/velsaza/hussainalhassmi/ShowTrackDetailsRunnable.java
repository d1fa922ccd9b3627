package com.velsaza.hussainalhassmi;

/**
 * Shows dialog 2 with only the item's title and file name. All other fields are cleared to empty
 * strings.
 */
final class ShowTrackDetailsRunnable implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	ShowTrackDetailsRunnable(final AudioplayerActivity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		AudioplayerActivity.cancelTrackInfoTimeout(this.outer);
		// Here the dialog is prepared before the fields are set.
		AudioplayerActivity.resetTrackInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoAlbum = (this.outer.infoArtist = (this.outer.infoGenre = (this.outer.infoComment = "")));
		this.outer.infoFileName = this.item.fileName;
		AudioplayerActivity.fillTrackInfoViews(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
