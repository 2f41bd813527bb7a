package com.mivorio.dev540217.app691273;

/**
 * Runnable doing the same dialog switch as the track-info listener but with no lookup result. It
 * keeps the item's title and description, clears artist, album, year and Shoutcast, and shows
 * dialog 2.
 */
final class Audio214211$18 implements Runnable {
	Audio214211$18(Audio214211 audio214211, AudioItem audioitem) {
		outer = audio214211;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio214211.access$5100(outer);
		Audio214211.access$5300(outer);
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Audio214211.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio214211 outer;
	final AudioItem audioItem;
}
