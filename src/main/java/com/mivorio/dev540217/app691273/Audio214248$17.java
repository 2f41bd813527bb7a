/*
 * When the tags for an item have been read, copies the item's title and description and the tag
 * artist, album and year into the enclosing Audio214248, using blanks when tags is null, then
 * refreshes the view and shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214248$17
        implements TagReadListener {
    final Audio214248 this$0;
    final AudioItem val$item;

    Audio214248$17(Audio214248 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags) {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackTitle = val$item.title;
        if (tags != null) {
            this$0.trackArtist = tags.artist;
            this$0.trackAlbum = tags.album;
            this$0.trackYear = tags.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshPlaylistView();
        // The flag is set before showDialog is called, so dialog setup that reads it already sees
        // the info as shown.
        this$0.trackInfoShown = true;
        this$0.hideRefreshAction();
        this$0.showDialog(2);
    }
}
