/*
 * Receives the metadata lookup for one audio item: a result goes to the activity's showTrackInfo,
 * while error codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class Audio214255$16
  implements MetadataTask.ResultListener
{
  final Audio214255 activity;
  final AudioItem item;

  Audio214255$16(Audio214255 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = html;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }
}
