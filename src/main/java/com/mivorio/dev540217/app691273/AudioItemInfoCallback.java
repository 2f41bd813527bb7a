/*
 * Handles arriving track info for one item: it closes the wait dialog, copies the item's title and
 * description and the track's title, artist and album into the owner, then refreshes the owner and
 * opens the track info dialog.
 */
package com.mivorio.dev540217.app691273;

final class AudioItemInfoCallback
		implements
			com.mivorio.dev540217.app691273.TrackInfoListener
{
	final Audio214267		owner;
	final AudioItem	item;

	AudioItemInfoCallback(Audio214267 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the wait dialog, dialog 2 the track info dialog
		owner.removeDialog(3);
		owner.onWaitFinished();
		owner.infoItemTitle = item.title;
		if (trackInfo != null) {
			owner.infoTitle = trackInfo.title;
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
		} else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.refreshTrackInfo();
		owner.trackInfoShown = true;
		owner.updateAlbumArt();
		owner.showDialog(2);
	}
}
