/*
 * Fills Audio214259's track-info fields when track info arrives for the captured item, then closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214259$17 implements TrackInfoListener
{
	final Audio214259 outer;
	final AudioItem item;

	Audio214259$17(final Audio214259 _outer, final AudioItem _item) {
		super();
		this.outer = _outer;
		this.item = _item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		final Audio214259 activity = this.outer;
		activity.removeDialog(3);
		this.outer.resetTrackInfo();
		// A null result still opens the dialog, using the item's title and description with a
		// blank artist, album and year.
		if (trackInfo == null) {
			this.outer.trackInfoTitle = this.item.title;
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		else {
			this.outer.trackInfoTitle = this.item.title;
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		// The Shoutcast field is always blank on this path, and the views are updated before
		// showingTrackInfo is set and refreshTrackInfo runs.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.refreshTrackInfo();
		this.outer.showDialog(2);
	}
}
