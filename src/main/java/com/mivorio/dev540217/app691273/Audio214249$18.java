/*
 * Shows the track-info dialog for one audio item when no details were fetched. It closes dialog 3
 * and stops the refresh animation, clears artist, album, year and Shoutcast, takes title and
 * description from the item, then refreshes and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214249$18 implements Runnable {
	final Audio214249 owner;
	final AudioItem audioItem;

	Audio214249$18(Audio214249 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio214249.stopRefreshAnimation(owner);
		
		Audio214249.updateTrackInfoVisibility(owner);
		
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		Audio214249.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
