package com.mivorio.dev540217.app691273;

final class Audio214244$17 implements TrackInfoListener {
    final Audio214244 page;
    final AudioItem item;

    Audio214244$17(Audio214244 page, AudioItem item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // All fields are filled before refreshTrackInfoViews so the views show the new values. If
        // trackinfo is null, artist, album and year are blank, while title and description come
        // from the item.
        page.removeDialog(3);
        page.clearTrackInfo();
        page.trackInfoTitle = item.title;
        if (trackinfo != null) {
            page.trackInfoArtist = trackinfo.artist;
            page.trackInfoAlbum = trackinfo.album;
            page.trackInfoYear = trackinfo.year;
        } else {
            page.trackInfoArtist = "";
            page.trackInfoAlbum = "";
            page.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        page.trackInfoShoutcast = "";
        page.trackInfoDescription = item.description;
        page.refreshTrackInfoViews();
        page.showingTrackInfo = true;
        page.prepareTrackInfoDialog();
        page.showDialog(2);
    }
}
