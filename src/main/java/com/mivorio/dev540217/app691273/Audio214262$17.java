/*
 * Fills the Audio214262 track-info fields for one item from a TrackInfo lookup, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214262$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio214262 audio;

	Audio214262$17(Audio214262 audio, AudioItem item) {
		this.audio=audio;
		this.item=item;
	}
	

	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle=item.title;
		// A null result still opens the dialog with artist, album and year blank; the title and
		// description always come from the item.
		if (result != null) {
			audio.trackInfoArtist=result.artist;
			audio.trackInfoAlbum=result.album;
			audio.trackInfoYear=result.year;
		} else {
			audio.trackInfoArtist="";
			audio.trackInfoAlbum="";
			audio.trackInfoYear="";
		}
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo=true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
	}

}
