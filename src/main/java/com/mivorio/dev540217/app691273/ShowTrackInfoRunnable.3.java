/*
 * Resets the activity's track-info fields to the item's title and description, blanks artist,
 * album, year and Shoutcast text, and restarts track info. It then shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev540217.app691273;

final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(Audio214252 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	private final Audio214252 activity;
	private final AudioItem item;
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfo();
		activity.startTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clear();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
    }
}
