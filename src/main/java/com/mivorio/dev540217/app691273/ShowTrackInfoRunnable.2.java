/*
 * Builds a Runnable that shows an activity's track-info dialog using only what the AudioItem
 * carries. It removes dialog 3, cancels any pending track-info request, fills the title and
 * description from the item with the other fields empty, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class ShowTrackInfoRunnable
implements Runnable {

	final Audio214251 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio214251 activity, AudioItem track) {
		owner = activity;
		item = track;
		}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // The chained assignment gives artist, album, year and shoutcast the same empty string.
        owner.trackInfoArtist =
        owner.trackInfoAlbum =
        owner.trackInfoYear =
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
