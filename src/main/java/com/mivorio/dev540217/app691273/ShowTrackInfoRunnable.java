/*
 * Runnable that resets the activity's track fields to the item's title and image URL, with blank
 * artist, album, details and description, marks track info available, refreshes the image, and
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio214236 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio214236 audio214236, AudioItem audioItem) {
        this.activity = audio214236;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Track info updates start before the fields are filled here, whereas
        // TrackInfoLoadListener starts them afterwards.
        this.activity.startTrackInfoUpdates();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackDetails = "";
        this.activity.trackDescription = "";
        this.activity.trackImageUrl = this.item.imageUrl;
        this.activity.setImage();
        this.activity.trackInfoAvailable = true;
        this.activity.showDialog(2);
    }
}
