/*
 * Runnable that fills the owner's track views with only the item's own title and description,
 * leaving artist, album, year and shoutcast blank, then opens dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class AudioItemSetupTask implements Runnable {
	
	final Audio214263 owner;
	final AudioItem item;
	
	AudioItemSetupTask(Audio214263 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
					
	@Override
	public final void run() {
		
		// Remove busy dialog
		owner.removeDialog(3);
		
		// Clear track info and display what we have
		owner.clearTrackInfo();
		owner.resetTrackViews();
		// These fields are set before refreshTrackViews() so that the refresh shows them.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
