package com.mivorio.dev540217.app691273;

final class Audio214230$18 implements Runnable {

	  final Audio214230 audio;

     final AudioItem item;

    Audio214230$18(Audio214230 activity, final AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.cancelTrackInfoTask();
        audio.updateTrackInfoButtons();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
