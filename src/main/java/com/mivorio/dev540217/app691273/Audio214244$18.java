package com.mivorio.dev540217.app691273;

final class Audio214244$18 implements Runnable {    /* synthetic field */
    final Audio214244 this$0;    /* synthetic field */
    final AudioItem val$a;

    Audio214244$18(Audio214244 audio214244, AudioItem audioitem) {
        this$0 = audio214244;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with the other fields blank. Unlike the
        // listener path, prepareTrackInfoDialog runs here before the fields are set.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
