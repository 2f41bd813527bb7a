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
	public final void onTrackInfoReceived(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio214247.access$5100(this.audio);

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
		Audio214247.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		Audio214247.access$5300(this.audio);

		this.audio.showDialog(2);
	}
}
