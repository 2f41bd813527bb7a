/*
 * Handles the track info result for one item. It removes dialog 3 and the other dialogs, then
 * fills the owner's track info fields from the item and from trackInfo.
 */
package com.mivorio.dev540217.app691273;

final class Audio214245$17 implements TrackInfoListener {
	final Audio214245 owner;
	final AudioItem item;

	Audio214245$17(Audio214245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.removeDialogs();
    owner.trackInfoTitle = item.title;
    // When trackInfo is null, artist, album and year become empty strings. Dialog 2 is shown last,
    // after addMediaInfo and getAudioItemLength.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.addMediaInfo();
    owner.showingTrackInfo = true;
    owner.getAudioItemLength();
    owner.showDialog(2);
}
}
