package com.mivorio.dev540217.app691273;

/**
 * Shows the info dialog for an item without track info.
 */
final class ShowItemRunnable
		implements
			Runnable
{
	final Audio214267		owner;
	final AudioItem	item;

	ShowItemRunnable(Audio214267 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the wait dialog, dialog 2 the track info dialog
		owner.removeDialog(3);
		owner.onWaitFinished();
		owner.updateAlbumArt();
		owner.infoItemTitle = item.title;
		// Cleared so that values from a previously shown track do not appear.
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.refreshTrackInfo();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
