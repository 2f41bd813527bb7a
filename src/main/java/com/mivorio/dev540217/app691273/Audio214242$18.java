/*
 * Shows dialog 2 for one item using only its title and description, after removing dialog 3.
 * Artist, album, year and shoutcast are set to empty strings. Unlike the TrackInfo callback, it
 * resets the track-info state before filling the fields.
 */
package com.mivorio.dev540217.app691273;

final class Audio214242$18 implements Runnable {

    final Audio214242 Audio214242_this;
    final AudioItem item;

    Audio214242$18(Audio214242 audio, AudioItem item) {
        Audio214242_this = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        Audio214242_this.removeDialog(3);
        Audio214242_this.clearTrackInfo();
        Audio214242_this.resetTrackInfoState();
        Audio214242_this.infoTitle = item.title;
        Audio214242_this.infoArtist = "";
        Audio214242_this.infoAlbum = "";
        Audio214242_this.infoYear = "";
        Audio214242_this.infoShoutcast = "";
        Audio214242_this.infoDescription = item.description;
        Audio214242_this.refreshInfoViews();
        Audio214242_this.showingTrackInfo = true;
        Audio214242_this.showDialog(2);
    }
}
