/*
 * Runnable that fills the owner's track fields from the item alone, blanking artist, album, year
 * and Shoutcast text, then shows dialog 2; this gives the same end state as a null track-info
 * result.
 */
package com.mivorio.dev540217.app691273;

final class Audio214272$18 implements Runnable {
  final Audio214272 this$0;

  Audio214272$18(Audio214272 this$0, AudioItem val$track) {
    super();
    this.this$0 = this$0;
    item = val$track;
  }

  final AudioItem item;

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.dismissCompatProgressDialog();
    this$0.identityHashCodeUpdaterHandler();
    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    this$0.populateAccessibilityDescriptions();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
