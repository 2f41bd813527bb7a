/*
 * Fills the activity's track-info fields for one item from a TrackInfo lookup, refreshes the list
 * and views, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214227$17
    implements TrackInfoListener
{

    final Audio214227 activity;
    final AudioItem item;

    Audio214227$17(Audio214227 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so no values from an
        // earlier item remain; title and description always come from the item.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every track-info field is assigned before the refresh, view update and dialog calls
        // below.
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(2);
    }
}
