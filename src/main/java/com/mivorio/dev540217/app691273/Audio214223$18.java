/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * Artist, album, year and Shoutcast fields are set to empty strings, and access$5300 is called
 * before the fields are filled.
 */
package com.mivorio.dev540217.app691273;

final class Audio214223$18
        implements Runnable {
    final Audio214223 activity;
    final AudioItem item;

    Audio214223$18(Audio214223 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;

    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio214223.access$5100(this.activity);
        Audio214223.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio214223.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
