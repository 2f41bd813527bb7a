/*
 * When track info arrives, fills the owner's fields: title and description from the item, and
 * artist, album and year from the info, or empty strings when it is null, with shoutcast always
 * cleared. Unlike the show-track runnable, showTrack is called only after the fields and layout
 * are set, then dialog 2 is shown.
 */
package com.mivorio.dev540217.app691273;

final class Audio214240_TrackInfoListener implements TrackInfoListener {
    final Audio214240 owner;
    final AudioItem item;

    Audio214240_TrackInfoListener(final Audio214240 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo _info) {
        owner.removeDialog(3);
        owner.setAlbumArt();
        owner.trackTitle = item.title;
        if (_info != null) {
            owner.trackArtist = _info.artist;
            owner.trackAlbum = _info.album;
            owner.trackYear = _info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.prepareLayoutShowingTrackInfo();
        owner.showingTrackInfo = true;
        owner.showTrack();
        owner.showDialog(2);
    }
}
