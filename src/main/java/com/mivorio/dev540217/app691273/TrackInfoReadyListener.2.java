/*
 * Receives a track-info lookup result and fills the owner's track-info fields, taking the title
 * and description from the item and artist, album and year from the result. It first removes
 * dialog 3 and cancels the request, then refreshes the views, prepares the dialog and shows dialog
 * 2.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio214251 owner;
	final AudioItem item;

    TrackInfoReadyListener(Audio214251 activity, AudioItem track) {
    	owner = activity;
    	item = track;
    	}
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

    	owner.removeDialog(3);
    	owner.cancelTrackInfoRequest();
    	
    	owner.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with artist, album and year set to empty strings.
    	if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        	}
        else {
        	owner.trackInfoArtist =
        	owner.trackInfoAlbum =
        	owner.trackInfoYear = "";
        	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.updateTrackInfoViews();
    	owner.showingTrackInfo = true;
    	owner.prepareTrackInfoDialog();
		owner.showDialog(2);
        }
}
