package com.mivorio.dev540217.app691273;

final class ShowItemInfoRunnable implements Runnable {
    final Audio214215 owner;
    final AudioItem item;

    ShowItemInfoRunnable(Audio214215 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 from the item's own title and description. All looked-up fields (artist,
     * album, year and shoutcast) are blanked.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio214215.access$5100(owner);

        Audio214215.access$5300(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio214215.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
