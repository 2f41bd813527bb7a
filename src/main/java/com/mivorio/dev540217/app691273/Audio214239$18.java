package com.mivorio.dev540217.app691273;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is blanked so
 * earlier values don't remain.
 */
final class Audio214239$18 implements Runnable {
	final Audio214239 audio;
	final AudioItem item;

	Audio214239$18(Audio214239 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.doNetInfoLookingUp();

		this.audio.doNetInfoHideShoutcastEtc();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.showGaItemLabel();

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
