/*
 * Removes dialog 3, sets the outer object's info fields to the item's url and title with empty
 * artist, album, genre and comment, marks the info ready and then shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214258$18 implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio214258.access$5100(outer);
        Audio214258.access$5300(outer);
        outer.infoUrl = item.url;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoTitle = item.title;
        Audio214258.access$4900(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }

    final Audio214258 outer;
    final AudioItem item;

    Audio214258$18(Audio214258 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
