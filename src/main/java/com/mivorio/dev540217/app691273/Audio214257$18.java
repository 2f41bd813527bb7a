/*
 * Runnable that shows the track-info dialog for one AudioItem with just its title and description;
 * the other fields are set empty.
 */
package com.mivorio.dev540217.app691273;

final class Audio214257$18 implements Runnable {
	final Audio214257 this$0;
	final AudioItem item;
	
	Audio214257$18(Audio214257 activity, AudioItem item) {
		this.this$0 = activity;
		this.item=item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.removeShowingTrackinfo();
		// Listeners are removed here before the fields are set, not just before the dialog as in
		// Audio214257$17.
		this.this$0.removeSoundEffectsListeners();
		this.this$0.trackInfoTitle = item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		this.this$0.replaceEmptyTrackinfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
