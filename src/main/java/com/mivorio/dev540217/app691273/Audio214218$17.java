package com.mivorio.dev540217.app691273;

/**
 * Fills the track-info fields of Audio214218 from the AudioItem and the TrackInfo result. It then
 * reloads and refreshes the views and shows dialog 2 in place of dialog 3.
 */
final class Audio214218$17 implements TrackInfoListener {
	final Audio214218 audio;
	final AudioItem item;
	
	Audio214218$17(final Audio214218 in, final AudioItem ai) {
		audio = in;
		item = ai;
	}	

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		audio.removeDialog(3);
		audio.clearTrackInfoDialogState();
		// Show the track details from the AudioItem and TrackInfo
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} 
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.loadTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoViews();
		audio.showDialog(2);
	}		
}
