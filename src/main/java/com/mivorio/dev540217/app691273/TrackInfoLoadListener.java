/*
 * Listener that fills the activity's track fields when track info arrives for one AudioItem, then
 * removes dialog 3, shows dialog 2 and starts track info updates. Title and image always come from
 * the item, and artist, album and details come from the TrackInfo.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio214236 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio214236 audio214236, AudioItem audioItem) {
        this.activity = audio214236;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackTitle = this.item.title;
        // A null result still shows the dialog, with the title and image URL from the item and the
        // other fields left blank.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackDetails = trackInfo.details;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackDetails = "";
        }
        this.activity.trackDescription = "";
        this.activity.trackImageUrl = this.item.imageUrl;
        this.activity.setImage();
        this.activity.trackInfoAvailable = true;
        this.activity.startTrackInfoUpdates();
        this.activity.showDialog(2);
    }
}
