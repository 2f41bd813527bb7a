package com.mivorio.dev540217.app691273;

final class AudioInfoCallback implements TrackInfoListener {
	
	final Audio214263 owner;
	final AudioItem item;
	
	AudioInfoCallback(Audio214263 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
		
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Remove busy dialog
		owner.removeDialog(3);
		
		// Clear views
		owner.clearTrackInfo();
		
		// Set track view, using track info if there is any
		owner.trackTitle = item.title;
		// Title and description come from the item, so they show even when no track info was
		// found.
		if (trackInfo != null) {

			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			
			// No track info - just clear it
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Always cleared on this path.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackViews();
				
		// Set flag and display info
		owner.showingTrackInfo = true;
		owner.resetTrackViews();
		owner.showDialog(2);
	}    	
}
