package com.mivorio.dev540217.app691273;

final class Audio214247$18 implements Runnable {
	final Audio214247 audio;
	final AudioItem item;

	Audio214247$18(Audio214247 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description, with every other track-info field
		// blank.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();

		this.audio.prepareTrackInfoDialog();

		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.updateTrackInfoViews();

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
