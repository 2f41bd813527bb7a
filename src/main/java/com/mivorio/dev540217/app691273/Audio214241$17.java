package com.mivorio.dev540217.app691273;

final class Audio214241$17 implements TrackInfoListener {
	
	final Audio214241 outer;
	final AudioItem item;
	
	Audio214241$17(Audio214241 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Closes dialog 3 before showing dialog 2.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		// Title and description always come from the audio item, not from the loaded info.
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
