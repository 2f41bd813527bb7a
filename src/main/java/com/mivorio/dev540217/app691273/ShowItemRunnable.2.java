/*
 * Fills the track-info fields from a playlist item's title and description only, blanks artist,
 * album, year and shoutcast, refreshes the views, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class ShowItemRunnable implements Runnable
{
	final Audio214268 audio;

	ShowItemRunnable(Audio214268 audio214268, AudioItem item)
	{
		this.audio = audio214268;
		this.item = item;
	}
	private final AudioItem item;

	public final void run()
	{
		audio.removeDialog(3);
		Audio214268.resetTrackInfo(audio);
		Audio214268.stopTrackInfoAnimation(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio214268.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
