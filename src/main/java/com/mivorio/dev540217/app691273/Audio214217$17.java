/*
 * Closes dialog 3 and cancels the track info timeout when track info arrives, then fills the
 * owner's track info fields from the item and result and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214217$17 implements TrackInfoListener {
	Audio214217$17(Audio214217 audio214217, AudioItem ai) {
		owner = audio214217;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelGetTrackInfoTimeout();
		owner.trackInfoTitle = item.title;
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
		owner.trackInfoDescription = item.description;
		// Called only after every field is set, so the dialog is prepared from the new values.
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoRequest();
		owner.showDialog(2);
	}

	final Audio214217 owner;
	final AudioItem item;
}
