package com.mivorio.dev540217.app691273;

/**
 * A fallback that shows dialog 2 with only the item's title and description, all other fields
 * blank.
 */
final class Audio214218$18 implements Runnable {
	final Audio214218 audio;
	final AudioItem item;
	
	Audio214218$18(final Audio214218 in, final AudioItem ai) {
		audio = in;
		item = ai;
	}	
    
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Show the item's own track details as a fallback
		audio.clearTrackInfoDialogState();
		// The views are refreshed before the fields are filled, and loadTrackInfoViews runs after
		// them.
		audio.refreshTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.loadTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);			
	}
}
