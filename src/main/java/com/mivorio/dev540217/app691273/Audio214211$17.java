package com.mivorio.dev540217.app691273;

/**
 * Track-info listener that closes dialog 3 and fills the outer activity's track-info fields from
 * the AudioItem and the lookup result. It then sets showingTrackInfo and shows dialog 2. A null
 * result leaves artist, album and year as empty strings, and the Shoutcast field is cleared in
 * every case.
 */
final class Audio214211$17 implements TrackInfoListener {
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio214211.access$5100(outer);
		outer.trackInfoTitle = audioItem.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Audio214211.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio214211.access$5300(outer);
		outer.showDialog(2);
	}

	Audio214211$17(Audio214211 audio214211, AudioItem audioitem) {
		outer = audio214211;
		audioItem = audioitem;
	}

	final Audio214211 outer;
	final AudioItem audioItem;
}
