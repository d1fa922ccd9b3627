package com.velsaza.hussainalhassmi;

/**
 * Fallback that shows only the item's title and file name. All other info fields are cleared so
 * values from an earlier item do not remain.
 */
final class Audioplayer_1598887502_4aa74f3291$18 implements Runnable {
    final AudioItem val$item;
    final AudioplayerActivity this$0;
    
    Audioplayer_1598887502_4aa74f3291$18(AudioplayerActivity audioplayer_1598887502_4aa74f3291, AudioItem audioitem) {
        this$0 = audioplayer_1598887502_4aa74f3291;
        val$item = audioitem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        AudioplayerActivity.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoFileName = val$item.fileName;
        AudioplayerActivity.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
