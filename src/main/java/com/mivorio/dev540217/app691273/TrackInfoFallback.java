/*
 * Replaces the activity's track info with a fallback built only from the item's title and
 * description, blanking the other fields, then refreshes the views and shows a dialog.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoFallback implements Runnable {
	final Audio214228 activity;
	final AudioItem item;

	TrackInfoFallback(Audio214228 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views refresh only after every field is assigned, so the dialog shows the fallback
        // values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
