/*
 * Receives fetched track info for an item and shows it: dialog 3 is removed, the fields are reset
 * and refilled, the views are bound, and dialog 2 is shown.
 */
package com.mivorio.dev540217.app691273;

final class Audio214265$LoadedTrackInfoListener implements TrackInfoListener {
    final Audio214265 activity;
    final AudioItem item;
    
    Audio214265$LoadedTrackInfoListener(Audio214265 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio214265.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year; the title and
        // description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio214265.bindTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio214265.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
