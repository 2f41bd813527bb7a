/*
 * Fills the activity's track-info fields from a loaded TrackInfo and shows dialog 2, with title
 * and description taken from the captured AudioItem.
 */
package com.mivorio.dev540217.app691273;

final class Audio214271$17 implements TrackInfoListener {
	final Audio214271 activity;
	final AudioItem item;
	
	Audio214271$17(Audio214271 paramActivity, AudioItem paramItem) {
		activity = paramActivity;
		item = paramItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			activity.trackInfoArtist = paramTrackInfo.artist;
			activity.trackInfoAlbum = paramTrackInfo.album;
			activity.trackInfoYear = paramTrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Views are refreshed from the new fields before the dialog is prepared and shown.
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
