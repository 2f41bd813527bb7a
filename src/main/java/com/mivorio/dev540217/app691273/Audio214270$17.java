/*
 * Handles the track info returned for one item. It closes dialog 3, fills the activity's track
 * fields from the info, or with empty strings when the info is null, refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214270$17 implements TrackInfoListener {
	final Audio214270 activity;
	final AudioItem item;

	Audio214270$17(Audio214270 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		// Title and path always come from the item, not from the info.
		activity.trackTitle = item.title;

		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}

		activity.trackComment = "";
		activity.trackPath = item.path;
		activity.updateTrackInfoViews();
		// The flag is set only after the views are refreshed and before the dialog is prepared.
		activity.hasTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
