package com.mivorio.dev540217.app691273;

final class Audio214266$18 implements Runnable {

    final Audio214266 page;
    final AudioItem item;

    Audio214266$18(Audio214266 page, AudioItem item) {
        this.page = page;
        this.item = item;
    }

    /**
     * This is the no-info path: it fills the same fields as the listener but leaves every track
     * field blank.
     */
    @Override
    public final void run() {
        page.removeDialog(3);
        page.clearTrackInfo();
        page.prepareTrackInfoDialog();
        page.trackInfoItemTitle = item.title;
        page.trackInfoTitle = "";
        page.trackInfoArtist = "";
        page.trackInfoAlbum = "";
        page.trackInfoExtra = "";
        page.trackInfoItemDescription = item.description;
        page.updateTrackInfoViews();
        // Set before showDialog(2), as in the listener path.
        page.trackInfoReady = true;
        page.showDialog(2);
    }
}
