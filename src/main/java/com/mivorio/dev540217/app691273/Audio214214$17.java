package com.mivorio.dev540217.app691273;

final class Audio214214$17 implements TrackInfoListener {
    final Audio214214 this$0;
    final AudioItem val$item;
    
    Audio214214$17(final Audio214214 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        // The lookup is stopped before the fields are filled, so a late result cannot overwrite
        // them.
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.trackInfoTitle = val$item.title;
        // With no result, the fields are cleared rather than left holding the previous track's
        // details.
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The title and description always come from the item, never from the lookup.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoLookup();
        // Views are refreshed before dialog 2 is shown, so it opens with current values.
        this$0.showDialog(2);
    }
}
