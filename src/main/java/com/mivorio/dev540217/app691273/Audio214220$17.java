/*
 * Track-info listener for one AudioItem that fills the Audio214220 track-info fields and replaces
 * dialog 3 with dialog 2. Title and description come from the item. Artist, album and year come
 * from the message, or are blank when it is null, and the Shoutcast field is always blank.
 */
package com.mivorio.dev540217.app691273;

final class Audio214220$17 implements TrackInfoListener {
    final Audio214220 audio;
    final AudioItem item;

    Audio214220$17(Audio214220 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo message) {
        this.audio.removeDialog(3);
        Audio214220.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (message != null) {
            this.audio.trackInfoArtist = message.artist;
            this.audio.trackInfoAlbum = message.album;
            this.audio.trackInfoYear = message.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio214220.access$4900(this.audio);
        // The flag and every field are set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        Audio214220.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
