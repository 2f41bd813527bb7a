/*
 * When a track's metadata arrives, closes dialog 3, stops the refresh animation, copies the item's
 * and metadata's values into the owner's track-info fields, then refreshes the list and opens
 * dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214246$17 implements TrackMetaDataListener {

    Audio214246$17(Audio214246 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetaDataLoaded(TrackMetaData metaData) {

        // Close the dialog
        owner.removeDialog(3);
        owner.stopRefreshAnimation();

        // Display the track information
        owner.trackInfoTitle = item.title;

        // Track information
        if (metaData != null) {
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoYear = metaData.year;
        }
        else {
            // The fields live on the owner, so they are blanked here rather than left with an
            // earlier track's artist, album and year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // SHOUTcast information
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoDisplay();
        // The flag is set before refreshList and showDialog(2) run, so both calls already see it
        // as true.
        owner.showingTrackInfo = true;
        owner.refreshList();
        owner.showDialog(2);
    }

    final Audio214246 owner;
    final AudioItem item;
}
