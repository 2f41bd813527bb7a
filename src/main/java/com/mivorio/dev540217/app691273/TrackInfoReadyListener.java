/*
 * Takes a track-info callback for one item: closes dialog 3, copies title and description from the
 * item and artist, album and year from the TrackInfo, then opens dialog 2. Unlike the fallback
 * runnable, it calls access$5300 after filling the fields, not before.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoReadyListener implements TrackInfoListener
{
    final Audio214225 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio214225 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio214225.access$5100(audio);
        audio.trackInfoTitle = item.title;
        // A null TrackInfo gives empty artist, album and year, so the dialog still opens with
        // title and description.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio214225.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio214225.access$5300(audio);
        audio.showDialog(2);
    }
}
