package com.mivorio.dev540217.app691273;

final class Audio214241$18 implements Runnable {
	
	final Audio214241 outer;
	final AudioItem val$audioItem;
	
	Audio214241$18(Audio214241 audio214241, AudioItem audioitem) {
		super();
		outer = audio214241;
		val$audioItem = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackTitle = val$audioItem.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = val$audioItem.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
