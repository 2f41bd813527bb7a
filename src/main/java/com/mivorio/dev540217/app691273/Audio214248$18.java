/*
 * Fills the enclosing Audio214248's track fields from the item alone, leaving artist, album, year
 * and comment blank, then stops the refresh indicators, refreshes the playlist view and shows
 * dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214248$18
        implements Runnable {
    final Audio214248 this$0;
    final AudioItem val$item;

    Audio214248$18(Audio214248 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    public final void run() {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.hideRefreshAction();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshPlaylistView();
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
