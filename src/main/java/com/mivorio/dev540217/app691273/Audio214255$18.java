/*
 * Shows the item's title and description with every other track-info field blank, replacing dialog
 * 3 with dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214255$18
  implements Runnable
{
  final Audio214255 activity;
  final AudioItem item;

  Audio214255$18(Audio214255 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio214255.resetTrackInfoState(this.activity);
    // Unlike the listener path, finishTrackInfoRequest runs here before the fields are filled
    // rather than after applyTrackInfo.
    Audio214255.finishTrackInfoRequest(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio214255.applyTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
