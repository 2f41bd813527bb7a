/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem using only its title and
 * description. The artist, album, year and shoutcast fields are all set to empty strings.
 */
package com.mivorio.dev540217.app691273;

final class Audio214250$18 implements Runnable
{
  final Audio214250 owner;
  final AudioItem item;

  Audio214250$18(Audio214250 paramAudio214249, AudioItem paramAudioItem)
  {
    this.owner = paramAudio214249;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio214250.access$5100(this.owner);
    Audio214250.access$5300(this.owner);

    // Unlike Audio214250$17, no TrackInfo is consulted here, so only the item supplies text.
    this.owner.trackInfoTitle = this.item.title;

    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio214250.access$4900(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
