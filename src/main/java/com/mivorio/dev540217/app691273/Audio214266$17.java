package com.mivorio.dev540217.app691273;

final class Audio214266$17 implements TrackInfoListener {

    final Audio214266 page;
    final AudioItem item;

    Audio214266$17(Audio214266 page, AudioItem item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        page.removeDialog(3);
        page.clearTrackInfo();
        page.trackInfoItemTitle = item.title;
        if(trackinfo != null) {
            page.trackInfoTitle = trackinfo.title;
            page.trackInfoArtist = trackinfo.artist;
            page.trackInfoAlbum = trackinfo.album;
        } else {
            page.trackInfoTitle = "";
            page.trackInfoArtist = "";
            page.trackInfoAlbum = "";
        }
        // The extra field is cleared whether or not info arrived.
        page.trackInfoExtra = "";
        page.trackInfoItemDescription = item.description;
        page.updateTrackInfoViews();
        // Marked ready before dialog 2 is shown, so the dialog finds the fields already filled.
        page.trackInfoReady = true;
        page.prepareTrackInfoDialog();
        page.showDialog(2);
    }
}
