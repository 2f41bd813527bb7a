package com.mivorio.dev540217.app691273;

final class Audio214222$17
  implements TrackInfoListener
{
  final Audio214222 audio;
  final AudioItem item;

  Audio214222$17(Audio214222 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Closes dialog 3 and stops the spinner first. A null info gives empty artist, album and year,
    // so earlier values are not shown.
    this.audio.removeDialog(3);
    Audio214222.stopRefreshSpin(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio214222.refreshTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    // Here the reset runs after refreshTrackInfo and after showingTrackInfo is set.
    Audio214222.resetTrackInfo(this.audio);
    this.audio.showDialog(2);
  }
}
