/*
 * Runnable for one AudioItem that fills the Audio214220 track-info fields with only the item's
 * title and description. It blanks artist, album, year and Shoutcast, then replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214220$18 implements Runnable {
    final Audio214220 audio;
    final AudioItem item;

    Audio214220$18(Audio214220 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio214220.access$5100(this.audio);
        // Here access$5300 runs before the fields are filled, whereas the TrackInfoListener path
        // calls it after them.
        Audio214220.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio214220.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
