/*
 * Handles a track info result for one item by removing dialog 3, filling the outer object's info
 * fields from the item and the result, marking the info ready and showing dialog 2. A null result
 * leaves artist, album and genre as empty strings, and the comment is emptied in every case.
 */
package com.mivorio.dev540217.app691273;

final class Audio214258$17 implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio214258.access$5100(outer);
        outer.infoUrl = item.url;
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoTitle = item.title;
        Audio214258.access$4900(outer);
        outer.infoReady = true;
        Audio214258.access$5300(outer);
        outer.showDialog(2);
    }

    final Audio214258 outer;
    final AudioItem item;

    Audio214258$17(Audio214258 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
