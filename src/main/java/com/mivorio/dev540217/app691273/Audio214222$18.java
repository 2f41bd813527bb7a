package com.mivorio.dev540217.app691273;

final class Audio214222$18
  implements Runnable
{
  final Audio214222 audio;
  final AudioItem item;

  Audio214222$18(Audio214222 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio214222.stopRefreshSpin(this.audio);
    // Used when there is no track info. Reset runs first, and only title and description come from
    // the item.
    Audio214222.resetTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio214222.refreshTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
