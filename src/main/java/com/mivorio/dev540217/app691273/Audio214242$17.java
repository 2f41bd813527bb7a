/*
 * Fills the activity's info fields for one item from a TrackInfo result, then replaces dialog 3
 * with dialog 2. Title and description always come from the item. Artist, album and year come from
 * the result, or become empty strings when it is null. The shoutcast field is always cleared, and
 * the track-info state is reset after the views are refreshed.
 */
package com.mivorio.dev540217.app691273;

final class Audio214242$17 implements TrackInfoListener {

    final Audio214242 activity;
    final AudioItem item;

    Audio214242$17(Audio214242 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.infoTitle = this.item.title;
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.refreshInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoState();
        this.activity.showDialog(2);
    }

}
