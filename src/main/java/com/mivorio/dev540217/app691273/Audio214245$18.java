/*
 * Removes dialog 3 and the other dialogs, then shows dialog 2 with only the item's title and
 * description. It clears the artist, album, year and Shoutcast fields, and it calls
 * getAudioItemLength before filling any of them.
 */
package com.mivorio.dev540217.app691273;

final class Audio214245$18 implements Runnable {
	final Audio214245 owner;
	final AudioItem item;

	Audio214245$18(Audio214245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run () {
		owner.removeDialog(3);
	      owner.removeDialogs();
	      owner.getAudioItemLength();
	        owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        owner.addMediaInfo();
	        owner.showingTrackInfo = true;
	        owner.showDialog(2);
	}
}
