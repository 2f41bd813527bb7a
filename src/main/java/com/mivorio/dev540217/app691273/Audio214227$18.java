/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and Shoutcast text cleared.
 */
package com.mivorio.dev540217.app691273;

final class Audio214227$18
    implements Runnable
{

    final Audio214227 activity;
    final AudioItem item;

    Audio214227$18(Audio214227 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.updateTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // Empty strings replace any values left from an earlier item, so only this item's title
        // and description remain set.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
