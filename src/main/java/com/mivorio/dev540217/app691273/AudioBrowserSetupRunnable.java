/*
 * Runnable that fills the same browser fields as AudioBrowserInfoCallback but with no looked-up
 * data. It removes dialog 3, clears the pending-task fields, blanks artist, album, year and
 * Shoutcast text, resets the scroll position and then shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class AudioBrowserSetupRunnable implements Runnable {
  AudioBrowserSetupRunnable(Audio214260 browser, AudioItem audioItem) {
    this.owner = browser;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.gettingTrackInfo = null;
    // Only the title and description come from the item.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  
  final AudioItem item;
  
  final Audio214260 owner;
}
