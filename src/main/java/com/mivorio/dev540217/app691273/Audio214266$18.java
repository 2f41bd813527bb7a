package com.mivorio.dev540217.app691273;

final class Audio214266$18 implements Runnable {

    final Audio214266 this$1;
    final AudioItem val$item;

    Audio214266$18(Audio214266 audio214266, AudioItem audioitem) {
        this$1 = audio214266;
        val$item = audioitem;
    }

    /**
     * This is the no-info path: it fills the same fields as the listener but leaves every track
     * field blank.
     */
    @Override
    public final void run() {
        this$1.removeDialog(3);
        this$1.clearTrackInfo();
        this$1.prepareTrackInfoDialog();
        this$1.trackInfoItemTitle = val$item.title;
        this$1.trackInfoTitle = "";
        this$1.trackInfoArtist = "";
        this$1.trackInfoAlbum = "";
        this$1.trackInfoExtra = "";
        this$1.trackInfoItemDescription = val$item.description;
        this$1.updateTrackInfoViews();
        // Set before showDialog(2), as in the listener path.
        this$1.trackInfoReady = true;
        this$1.showDialog(2);
    }
}
