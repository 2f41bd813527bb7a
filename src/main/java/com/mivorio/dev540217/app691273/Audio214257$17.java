/*
 * Fills the activity's track-info fields for one AudioItem once track info arrives, then shows
 * dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev540217.app691273;

final class Audio214257$17 implements TrackInfoListener {
	final Audio214257 this$0;
	final AudioItem item;
	
	Audio214257$17(Audio214257 activity, AudioItem item) {
		this.this$0 = activity;
		this.item=item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.removeShowingTrackinfo();
		this.this$0.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so values from an earlier item are not
		// shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			// Leave blank.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		// Called only after every field is assigned, so it sees this item's values.
		this.this$0.replaceEmptyTrackinfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.removeSoundEffectsListeners();
		this.this$0.showDialog(2);
	}
}
