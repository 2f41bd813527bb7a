package com.mivorio.dev540217.app691273;

final class Audio214214$17 implements TrackInfoListener {
    final Audio214214 page;
    final AudioItem item;
    
    Audio214214$17(final Audio214214 page, final AudioItem item) {
        this.page = page;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        // The lookup is stopped before the fields are filled, so a late result cannot overwrite
        // them.
        page.removeDialog(3);
        page.stopTrackInfoLookup();
        page.trackInfoTitle = item.title;
        // With no result, the fields are cleared rather than left holding the previous track's
        // details.
        if (ti != null) {
            page.trackInfoArtist = ti.artist;
            page.trackInfoAlbum = ti.album;
            page.trackInfoYear = ti.year;
        }
        else {
            page.trackInfoArtist = "";
            page.trackInfoAlbum = "";
            page.trackInfoYear = "";
        }
        // The title and description always come from the item, never from the lookup.
        page.trackInfoShoutcast = "";
        page.trackInfoDescription = item.description;
        page.updateTrackInfoViews();
        page.showingTrackInfo = true;
        page.resetTrackInfoLookup();
        // Views are refreshed before dialog 2 is shown, so it opens with current values.
        page.showDialog(2);
    }
}
