package com.mivorio.dev540217.app691273;

/** Implementation of the TrackInfoListener interface */
final class Audio214269$17 implements TrackInfoListener {

    final Audio214269 outer;

    final AudioItem item;

    Audio214269$17(Audio214269 audio214269, AudioItem audioitem) {
        outer = audio214269;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Views are cleared first so no fields from the
     * previous item remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // dismiss dialog
        outer.removeDialog(3);
        // clear views
        outer.clearTrackInfoViews();

        // set title
        outer.trackInfoTitle = item.title;
        // from callback
        if (trackinfo != null) {
            // A null trackinfo still shows the dialog, with artist, album and year left empty.
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            // or empty if no info
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // no shoutcast info
        outer.trackInfoShoutcast = "";
        // set item description
        outer.trackInfoDescription = item.description;

        // assign views to data
        outer.refreshTrackInfoViews();

        // trigger dialog
        outer.showingTrackInfo = true;
        // All fields must be set and the views refreshed before showDialog(2), or the dialog shows
        // stale data.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
