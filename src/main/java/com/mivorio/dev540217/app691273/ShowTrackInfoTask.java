/*
 * Runnable that fills the track-info fields on the Audio214229 using the AudioItem's title and
 * description, clears artist, album, year and Shoutcast text, and then shows dialog 2 in place of
 * dialog 3.
 */
package com.mivorio.dev540217.app691273;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem track;
    final Audio214229 audio;
 
	ShowTrackInfoTask(Audio214229 audio, AudioItem track) {
		super();
		this.audio = audio;
		this.track = track;
	}
 
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.showTrackInfoProgressDialog();
		audio.getCoverArt();
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		audio.setTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	} 
}
