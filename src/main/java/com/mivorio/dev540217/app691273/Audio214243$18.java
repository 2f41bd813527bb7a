/*
 * Runnable that opens the track-info dialog for one AudioItem without any looked-up data. It
 * clears dialog 3, sets the title and description from the item, blanks the other track-info
 * fields and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214243$18
implements Runnable {
    final Audio214243 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio214243$18(Audio214243 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio214243.access$5100(this.this$0);
        // Unlike the TrackInfoListener version, this helper runs before the fields are filled
        // rather than after.
        Audio214243.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio214243.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
