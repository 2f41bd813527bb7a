/*
 * Shows track info for an item using only its title and description, blanking the other fields,
 * then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214262$18 implements Runnable {
	final Audio214262 audio;
	final AudioItem item;
	
	Audio214262$18(Audio214262 audio, AudioItem item) {
		this.audio=audio;
		this.item=item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Unlike the TrackInfo listener, prepareTrackInfo runs here before the fields are set, not
		// after.
		audio.prepareTrackInfo();
		audio.trackInfoTitle=item.title;
		audio.trackInfoArtist="";
		audio.trackInfoAlbum="";
		audio.trackInfoYear="";
		audio.trackInfoShoutcast="";
		audio.trackInfoDescription=item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo=true;
		audio.showDialog(2);
	}

}
