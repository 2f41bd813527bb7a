package com.mivorio.dev540217.app691273;

/**
 * Replaces dialog 3 with dialog 2, filled from the item and the looked-up track info.
 */
final class Audio214239$17 implements TrackInfoListener {
	final Audio214239 audio;
	final AudioItem item;

	Audio214239$17(Audio214239 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.doNetInfoLookingUp();

		this.audio.trackInfoTitle = this.item.title;
		// When there is no info, the fields are blanked so values from an earlier item don't show.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.showGaItemLabel();

		this.audio.showingTrackInfo = true;
		this.audio.doNetInfoHideShoutcastEtc();
		this.audio.showDialog(2);
	}
}
