/*
 * Listener that, once a track-info lookup finishes, removes dialog 3, clears the browser's
 * pending-task fields, fills the browser's track-info fields and shows dialog 2 scrolled to the
 * top. A null TrackInfo blanks artist, album and year. The Shoutcast field is always blanked, and
 * the title and description come from the item.
 */
package com.mivorio.dev540217.app691273;

final class AudioBrowserInfoCallback implements TrackInfoListener {
  AudioBrowserInfoCallback(Audio214260 browser, AudioItem audioItem) {
    this.owner = browser;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.gettingTrackInfo = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    } 
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  
  final AudioItem item;
  
  final Audio214260 owner;
}
