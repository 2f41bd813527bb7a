/*
 * Runnable that shows dialog 2 for an AudioItem with only its title and description, leaving
 * artist, album, year and Shoutcast fields empty.
 */
package com.mivorio.dev540217.app691273;

final class Audio214271$18 implements Runnable {
	final Audio214271 activity;
	final AudioItem item;
	
	Audio214271$18(Audio214271 paramActivity, AudioItem paramItem) {
		activity = paramActivity;
		item = paramItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Unlike the TrackInfo listener, this path prepares the dialog before the fields are
		// filled.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
