/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and Shoutcast blank.
 */
package com.mivorio.dev540217.app691273;

final class Audio214259$18 implements Runnable
{
	final Audio214259 outer;
	final AudioItem item;

	Audio214259$18(final Audio214259 _outer, final AudioItem _item) {
		super();
		this.outer = _outer;
		this.item = _item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		// Here refreshTrackInfo runs before the fields are filled, whereas the track-info listener
		// calls it after updating the views.
		this.outer.refreshTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
