package com.mivorio.dev540217.app691273;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio214228 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio214228 audio214228, AudioItem audioitem)
	{
		activity = audio214228;
		item = audioitem;
	}

	@Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // This dismisses dialog 3 before dialog 2 is shown below.
        activity.removeDialog(3);
        Audio214228.access$5100(activity);
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio214228.access$4900(activity);
        // showingTrackInfo is set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        Audio214228.access$5300(activity);
        activity.showDialog(2);
    }
}
