/*
 * Fills the activity's track-info fields for one item when lookup completes, then replaces dialog
 * 3 with dialog 2.
 */
package com.mivorio.dev540217.app691273;

final class Audio214255$17
  implements TrackInfoListener
{
  final Audio214255 activity;
  final AudioItem item;

  Audio214255$17(Audio214255 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio214255.resetTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null info still shows the dialog, with blank artist, album and year beside the item's own
    // title and description.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio214255.applyTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    Audio214255.finishTrackInfoRequest(this.activity);
    this.activity.showDialog(2);
  }
}
