/*
 * Receives track metadata, copies artist, album and year onto the Audio214229 together with the
 * track's own title and description, loads cover art and then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoReadListener implements TrackInfoListener {
    final AudioItem track;
    final Audio214229 audio;
 
	TrackInfoReadListener(Audio214229 audio, AudioItem track) {
		super();
		this.audio = audio;
		this.track = track;
	}
 
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.showTrackInfoProgressDialog();
		audio.trackInfoTitle = track.title;
		// A null result leaves artist, album and year empty instead of null, so later code can use
		// these fields without a null check.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		audio.setTrackInfoView();
		audio.showingTrackInfo = true;
		audio.getCoverArt();
		audio.showDialog(2);
	} 
}
