/*
 * Track-info callback for one audio item. It removes dialog 3, fills the activity's track-info
 * fields from the item and the returned info, sets showingTrackInfo, and then shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214223$17
        implements TrackInfoListener {
    final Audio214223 activity;
    final AudioItem item;

    Audio214223$17(Audio214223 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio214223.access$5100(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // When no info arrives, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, and the description always comes from the item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio214223.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        Audio214223.access$5300(this.activity);
        this.activity.showDialog(2);
    }
}
