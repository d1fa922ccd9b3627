package com.velsaza.hussainalhassmi;

final class Audioplayer_1598887502_4aa74f3291$17 implements TrackDetailsListener {
    final AudioItem val$item;
    final AudioplayerActivity this$0;
    
    Audioplayer_1598887502_4aa74f3291$17(AudioplayerActivity audioplayer_1598887502_4aa74f3291, AudioItem audioitem) {
        this$0 = audioplayer_1598887502_4aa74f3291;
        val$item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // With no track info, artist, album and genre are set to empty strings, so values from an
        // earlier item never appear.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoFileName = val$item.fileName;
        AudioplayerActivity.access$5100(this$0);
        // Set before showDialog(2), so the dialog finds the fields ready.
        this$0.trackInfoReady = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
