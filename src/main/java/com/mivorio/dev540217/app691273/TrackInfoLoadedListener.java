package com.mivorio.dev540217.app691273;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio214215 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio214215 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio214215.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Cleared so a value from an earlier display does not carry over to this item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio214215.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio214215.access$5300(owner);
        owner.showDialog(2);
    }
}
