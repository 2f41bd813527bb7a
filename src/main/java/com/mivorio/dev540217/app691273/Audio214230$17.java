package com.mivorio.dev540217.app691273;

final class Audio214230$17 implements TrackInfoListener {

	  final Audio214230 audio;

     final AudioItem item;

    Audio214230$17(Audio214230 activity, final AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackinfo still opens the dialog, with
     * artist, album and year set to empty strings.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.cancelTrackInfoTask();
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The text is rebuilt from the fields above, so the fields must be set before this call.
        // The buttons update after showingTrackInfo is set.
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoButtons();
        audio.showDialog(2);
    }
}
