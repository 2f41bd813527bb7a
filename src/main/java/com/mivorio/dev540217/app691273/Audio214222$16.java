package com.mivorio.dev540217.app691273;

final class Audio214222$16
  implements HtmlFetchTask.ResultListener
{
  final Audio214222 audio;
  final AudioItem item;

  Audio214222$16(Audio214222 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Audio214222.showTrackInfo(this.audio, this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the URL in lastBadHtml; any other error code leaves it unset.
    switch (code)
    {
    default:
      break;
    case -3:
    case -1:
      this.audio.lastBadHtml = url;
    }
    Audio214222.showTrackInfo(this.audio, this.item, ShoutcastInfo.empty());
  }
}
