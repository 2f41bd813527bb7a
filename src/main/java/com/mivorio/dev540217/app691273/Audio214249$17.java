/*
 * Handles fetched track info for one audio item: it closes dialog 3, stops the refresh animation,
 * fills the owner's track-info fields, refreshes them and shows dialog 2. A null TrackInfo blanks
 * artist, album and year. The title and description always come from the item, and the Shoutcast
 * field is always cleared.
 */
package com.mivorio.dev540217.app691273;

final class Audio214249$17 implements TrackInfoListener {
	final Audio214249 owner;
	final AudioItem audioItem;

	Audio214249$17(Audio214249 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio214249.stopRefreshAnimation(owner);
		
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		Audio214249.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio214249.updateTrackInfoVisibility(owner);
		owner.showDialog(2);
	}
}
