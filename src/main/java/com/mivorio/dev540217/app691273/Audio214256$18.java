package com.mivorio.dev540217.app691273;

final class Audio214256$18 implements Runnable {
	final Audio214256 owner;
	final AudioItem item;

	Audio214256$18(Audio214256 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideNotification();
		owner.resetAutoPowerOffTimer();
		// Only the item's own title and description are available. Every looked-up field is
		// blanked so no earlier track's data remains.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
