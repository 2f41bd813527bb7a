/*
 * Closes dialog 3, cancels the timeout and request, then shows dialog 2 with only the item's title
 * and description.
 */
package com.mivorio.dev540217.app691273;

final class Audio214217$18 implements Runnable {
	Audio214217$18(Audio214217 audio214217, AudioItem ai) {
		owner = audio214217;
		item = ai;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelGetTrackInfoTimeout();
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// Every lookup field is emptied here, so no earlier values reach the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio214217 owner;
	final AudioItem item;
}
