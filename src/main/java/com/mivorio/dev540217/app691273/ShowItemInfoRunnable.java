/*
 * A Runnable that fills the owner's track-info fields from an AudioItem and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev540217.app691273;

final class ShowItemInfoRunnable implements Runnable {
    final Audio214215 owner;
    final AudioItem item;

    ShowItemInfoRunnable(Audio214215 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        // The artist, album, year and shoutcast fields are blanked because the item supplies only
        // a title and a description.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
