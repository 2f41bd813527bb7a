package com.mivorio.dev540217.app691273;

final class Audio214244$18 implements Runnable {
    final Audio214244 page;
    final AudioItem item;

    Audio214244$18(Audio214244 page, AudioItem item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with the other fields blank. Unlike the
        // listener path, prepareTrackInfoDialog runs here before the fields are set.
        page.removeDialog(3);
        page.clearTrackInfo();
        page.prepareTrackInfoDialog();
        page.trackInfoTitle = item.title;
        page.trackInfoArtist = "";
        page.trackInfoAlbum = "";
        page.trackInfoYear = "";
        page.trackInfoShoutcast = "";
        page.trackInfoDescription = item.description;
        page.refreshTrackInfoViews();
        page.showingTrackInfo = true;
        page.showDialog(2);
    }
}
