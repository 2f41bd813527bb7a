package com.mivorio.dev540217.app691273;

final class Audio214247$17 implements TrackInfoListener {
	final Audio214247 audio;
	final AudioItem item;

	Audio214247$17(Audio214247 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();

		this.audio.trackInfoTitle = item.title;
		// A null trackinfo leaves artist, album and year blank; the title and description always
		// come from the item.
		if (trackinfo != null) {
			this.audio.trackInfoArtist = trackinfo.artist;
			this.audio.trackInfoAlbum = trackinfo.album;
			this.audio.trackInfoYear = trackinfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();

		this.audio.showDialog(2);
	}
}
