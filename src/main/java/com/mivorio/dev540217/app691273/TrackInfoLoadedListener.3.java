/*
 * Receives track info for an item and shows it. Dialog 3 is removed, and the owner's fields take
 * the item's title and description plus the artist, album and year from the info, or blanks when
 * the info is null. The shoutcast text is always cleared before dialog 2 is shown.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio214254 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio214254 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.initTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoDescription();
		owner.showingTrackInfo = true;
		owner.setTrackInfoMode();
		owner.showDialog(2);
	}
}
