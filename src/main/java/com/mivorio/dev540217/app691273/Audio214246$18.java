/*
 * Shows the track-info dialog without metadata, using only the item's title and description and
 * blanking the artist, album, year and SHOUTcast fields.
 */
package com.mivorio.dev540217.app691273;

final class Audio214246$18 implements Runnable {

    Audio214246$18(Audio214246 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

            // Close the dialog
            owner.removeDialog(3);
            owner.stopRefreshAnimation();

            // The list is refreshed here before the fields and the showingTrackInfo flag change,
            // the opposite order from the metadata listener.
            owner.refreshList();

            // Display the track information
            owner.trackInfoTitle = item.title;

            // Track information
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";

            // SHOUTcast information
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.updateTrackInfoDisplay();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

    final Audio214246 owner;
    final AudioItem item;
}
