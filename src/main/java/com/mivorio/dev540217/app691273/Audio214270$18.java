/*
 * Shows dialog 2 for an item when no track info is available. It closes dialog 3 and fills only
 * the title and path, leaving artist, album, genre and comment empty.
 */
package com.mivorio.dev540217.app691273;

final class Audio214270$18 implements Runnable {
	final Audio214270 activity;
	final AudioItem item;

	Audio214270$18(Audio214270 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		// Here the dialog is prepared before the fields are filled.
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		activity.updateTrackInfoViews();
		activity.hasTrackInfo = true;
		activity.showDialog(2);
	}
}
