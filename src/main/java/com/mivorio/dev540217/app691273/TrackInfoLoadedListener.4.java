package com.mivorio.dev540217.app691273;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio214268 audio;
	private final AudioItem item;

	TrackInfoLoadedListener(Audio214268 audio214268, AudioItem item)
	{
		audio = audio214268;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio214268.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";				
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio214268.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio214268.stopTrackInfoAnimation(audio);
		audio.showDialog(2);
	}
}
