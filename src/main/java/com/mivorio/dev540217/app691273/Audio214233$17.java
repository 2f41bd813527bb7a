package com.mivorio.dev540217.app691273;

final class Audio214233$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio214233 audio;
    Audio214233$17(Audio214233 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio214233.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path never carries stream info, so the shoutcast field is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields are filled before the refresh and before dialog 2 is shown, so the dialog opens
        // with the new values.
        Audio214233.refreshTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        Audio214233.showTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
