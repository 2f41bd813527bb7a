/*
 * Shows dialog 2 for an item with only its title and description filled in, the other track-info
 * fields blanked, after closing dialog 3.
 */
package com.mivorio.dev540217.app691273;

final class Audio214253$18 implements Runnable
{
	final Audio214253 outer;
	final AudioItem item;

	Audio214253$18(Audio214253 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio214253.access$5100(outer);
		// Unlike Audio214253$17, this calls access$5300 before the fields are set, not after.
		Audio214253.access$5300(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio214253.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
