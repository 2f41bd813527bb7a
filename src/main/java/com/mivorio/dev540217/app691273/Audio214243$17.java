/*
 * Handles the track-info result for one AudioItem. It clears dialog 3, fills the owner's
 * track-info fields from the item and the result, runs the owner's helper methods and shows dialog
 * 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214243$17 implements TrackInfoListener {
    final Audio214243 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio214243$17(Audio214243 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio214243.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year left blank rather than
        // null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        // Title and description always come from the captured item, not from the looked-up info.
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio214243.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio214243.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
