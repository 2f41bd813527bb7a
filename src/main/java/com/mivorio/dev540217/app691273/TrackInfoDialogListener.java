/*
 * Copies a track-info lookup result for one item into the activity's fields, then removes dialog 3
 * and shows dialog 2. Here startTrackInfo runs after the fields are filled, whereas
 * ShowTrackInfoRunnable calls it before.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoDialogListener implements TrackInfoListener {
	TrackInfoDialogListener(Audio214252 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	private final Audio214252 activity;
	private final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.cancelTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, filled only with the item's title and description.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clear();
		activity.showingTrackInfo = true;
		activity.startTrackInfo();
		activity.showDialog(2);
    }
}
