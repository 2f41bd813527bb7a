/*
 * Fills the activity's track-info fields for an item that has no fetched details, keeping only its
 * title and description and leaving the rest blank, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214265$EmptyTrackInfoRunnable implements Runnable {
    final Audio214265 activity;
    final AudioItem item;
    
    Audio214265$EmptyTrackInfoRunnable(Audio214265 activity, AudioItem item) {
        this.activity =activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing runs first so that no value from an earlier item survives into the fields set
        // below.
        Audio214265.clearTrackInfoState(activity);
        Audio214265.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio214265.bindTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
