package com.mivorio.dev540217.app691273;

final class Audio214214$18 implements Runnable {
    final Audio214214 page;
    final AudioItem item;
    
    Audio214214$18(final Audio214214 page, final AudioItem item) {
        this.page = page;
        this.item = item;
    }
    
    @Override
    public final void run() {
        page.removeDialog(3);
        page.stopTrackInfoLookup();
        page.resetTrackInfoLookup();
        page.trackInfoTitle = item.title;
        page.trackInfoArtist = "";
        page.trackInfoAlbum = "";
        page.trackInfoYear = "";
        page.trackInfoShoutcast = "";
        page.trackInfoDescription = item.description;
        page.updateTrackInfoViews();
        page.showingTrackInfo = true;
        page.showDialog(2);
    }
}
