/*
 * Fills the track-info fields of Audio214225 from the item's title and description only, blanking
 * the rest, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio214225 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio214225 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio214225.access$5100(audio);
        Audio214225.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are set to empty strings rather than null, replacing
        // whatever an earlier item left there.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio214225.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
