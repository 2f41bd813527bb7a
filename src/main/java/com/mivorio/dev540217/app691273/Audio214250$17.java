/*
 * When track info arrives for one AudioItem, removes dialog 3, fills the owner's trackInfo fields
 * from the item and the TrackInfo, sets showingTrackInfo, and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214250$17 implements TrackInfoListener {
	final Audio214250 owner;
	final AudioItem item;

	Audio214250$17(Audio214250 param1, AudioItem param2) {
		owner = param1;
		item = param2;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio214250.access$5100(owner);

		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast text is always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio214250.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio214250.access$5300(owner);
		owner.showDialog(2);
	}
}
