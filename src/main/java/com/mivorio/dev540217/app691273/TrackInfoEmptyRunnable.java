/*
 * Fills the owner's track-info fields from the item alone: title and description come from the
 * item, and artist, album, year and shoutcast are blanked. Dialog 3 is then replaced by dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoEmptyRunnable implements Runnable {
	final Audio214254 owner;
	final AudioItem item;
	
	TrackInfoEmptyRunnable(Audio214254 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.initTrackInfoDialog();
		owner.setTrackInfoMode();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoDescription();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
