/*
 * Shows dialog 2 for one item without fetched info. The title and description come from the item,
 * and the artist, album, year and Shoutcast fields are blank. Unlike Audio214231$17, it calls
 * access$5300 before filling the fields.
 */
package com.mivorio.dev540217.app691273;

final class Audio214231$18 implements Runnable {
	final Audio214231 audio;
	final AudioItem item;

	Audio214231$18(Audio214231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio214231.access$5100(audio);
		Audio214231.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio214231.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
