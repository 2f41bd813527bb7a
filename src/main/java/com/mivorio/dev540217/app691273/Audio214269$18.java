package com.mivorio.dev540217.app691273;

/** Implementation of the Runnable interface */
final class Audio214269$18 implements Runnable {

    final Audio214269 outer;

    final AudioItem item;

    Audio214269$18(Audio214269 audio214269, AudioItem audioitem) {
        outer = audio214269;
        item = audioitem;
    }

    /**
     * This fallback shows the dialog with only the item's title and description, blanking every
     * other field.
     */
    @Override
    public final void run() {
        // dismiss dialog
        outer.removeDialog(3);
        // clear views
        outer.clearTrackInfoViews();
        // prepare dialog
        outer.prepareTrackInfoDialog();

        // set min track info display
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // no shoutcast info
        outer.trackInfoShoutcast = "";
        // set description
        outer.trackInfoDescription = item.description;
        // assign views to data
        outer.refreshTrackInfoViews();
        // trigger dialog
        outer.showingTrackInfo = true;
        // This uses the same order as the track info listener: set the flag, then show dialog 2.
        outer.showDialog(2);
    }
}
