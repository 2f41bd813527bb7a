/*
 * Receives fetched track info for one item, removes dialog 3, fills the activity's track-info
 * fields and shows dialog 2. A null result still shows the dialog, with blank artist, album and
 * year, and with the item's own title and description.
 */
package com.mivorio.dev540217.app691273;

final class Audio214231$17 implements TrackInfoListener {
	final Audio214231 audio;
	final AudioItem item;

	Audio214231$17(Audio214231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Finished fetching track info.
		audio.removeDialog(3);

		Audio214231.access$5100(audio);

		audio.trackInfoTitle = item.title;

		if (null != trackInfo) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio214231.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio214231.access$5300(audio);
		audio.showDialog(2);
	}
}
