/*
 * On run, removes dialog 3, sets album art and shows the track, fills the owner's track fields
 * from the item with artist, album, year and shoutcast cleared, then prepares the track-info
 * layout and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214240_ShowTrackRunnable implements Runnable {
    final Audio214240 owner;
    final AudioItem item;

    Audio214240_ShowTrackRunnable(final Audio214240 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setAlbumArt();
        owner.showTrack();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.prepareLayoutShowingTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
