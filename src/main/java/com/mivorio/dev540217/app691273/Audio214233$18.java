package com.mivorio.dev540217.app691273;

final class Audio214233$18 implements Runnable {
    final AudioItem item;
    final Audio214233 audio;
    Audio214233$18(Audio214233 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio214233.clearTrackInfo(audio);
        Audio214233.showTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio214233.refreshTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
