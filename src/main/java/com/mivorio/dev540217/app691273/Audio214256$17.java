package com.mivorio.dev540217.app691273;

final class Audio214256$17 implements TrackInfoListener {
	final Audio214256 owner;
	final AudioItem item;

	Audio214256$17(Audio214256 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideNotification();
		owner.trackInfoTitle = item.title;
		// Without info the fields are blanked, so values from an earlier track are never shown.
		// The shoutcast field is always cleared.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields must be filled before the dialog is updated and then shown.
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.resetAutoPowerOffTimer();
		owner.showDialog(2);
	}
}
