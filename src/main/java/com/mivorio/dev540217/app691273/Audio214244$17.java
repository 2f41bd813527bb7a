package com.mivorio.dev540217.app691273;

final class Audio214244$17 implements TrackInfoListener {    /* synthetic field */
    final Audio214244 this$0;    /* synthetic field */
    final AudioItem val$a;

    Audio214244$17(Audio214244 audio214244, AudioItem audioitem) {
        this$0 = audio214244;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // All fields are filled before refreshTrackInfoViews so the views show the new values. If
        // trackinfo is null, artist, album and year are blank, while title and description come
        // from the item.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
