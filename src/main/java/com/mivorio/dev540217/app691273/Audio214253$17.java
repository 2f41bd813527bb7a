/*
 * When track info arrives for an item, closes dialog 3, copies the item's title and description
 * and the received artist, album and year into the outer object's fields, then shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214253$17 implements TrackInfoListener
{
	final Audio214253 outer;
	final AudioItem item;

	Audio214253$17(Audio214253 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio214253.access$5100(outer);
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked so that values
		// from an earlier item are not left behind.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio214253.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio214253.access$5300(outer);
		outer.showDialog(2);
	}
}
