package com.mivorio.dev540217.app691273;

final class Audio214266$17 implements TrackInfoListener {

    final Audio214266 this$1;
    final AudioItem val$item;

    Audio214266$17(Audio214266 audio214266, AudioItem audioitem) {
        this$1 = audio214266;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$1.removeDialog(3);
        this$1.clearTrackInfo();
        this$1.trackInfoItemTitle = val$item.title;
        if(trackinfo != null) {
            this$1.trackInfoTitle = trackinfo.title;
            this$1.trackInfoArtist = trackinfo.artist;
            this$1.trackInfoAlbum = trackinfo.album;
        } else {
            this$1.trackInfoTitle = "";
            this$1.trackInfoArtist = "";
            this$1.trackInfoAlbum = "";
        }
        // The extra field is cleared whether or not info arrived.
        this$1.trackInfoExtra = "";
        this$1.trackInfoItemDescription = val$item.description;
        this$1.updateTrackInfoViews();
        // Marked ready before dialog 2 is shown, so the dialog finds the fields already filled.
        this$1.trackInfoReady = true;
        this$1.prepareTrackInfoDialog();
        this$1.showDialog(2);
    }
}
