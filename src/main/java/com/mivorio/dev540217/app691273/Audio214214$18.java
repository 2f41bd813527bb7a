package com.mivorio.dev540217.app691273;

final class Audio214214$18 implements Runnable {
    final Audio214214 this$0;
    final AudioItem val$item;
    
    Audio214214$18(final Audio214214 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.resetTrackInfoLookup();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
