package com.velsaza.hussainalhassmi;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are cleared to empty
 * strings.
 */
final class ShowTrackDetailsRunnable implements Runnable {
	final Audioplayer_1598887297_0873ba0912 outer;
	final AudioItem item;
	
	ShowTrackDetailsRunnable(final Audioplayer_1598887297_0873ba0912 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer_1598887297_0873ba0912.cancelTrackInfoTimeout(this.outer);
		// Here the dialog is prepared before the fields are set.
		Audioplayer_1598887297_0873ba0912.prepareTrackInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoAlbum = (this.outer.infoArtist = (this.outer.infoGenre = (this.outer.infoComment = "")));
		this.outer.infoDescription = this.item.description;
		Audioplayer_1598887297_0873ba0912.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
