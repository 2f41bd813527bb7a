package com.mivorio.dev540217.app691273;

final class Audio214230$16 implements HtmlFetchTask.ResultListener {

	  final Audio214230 audio;

     final AudioItem item;

    Audio214230$16(Audio214230 activity, final AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        audio.showShoutcastInfo(item, shoutcastinfo);
    }

    /**
     * Only codes -3 and -1 keep the URL in lastBadHtml. Every other code, including ones not
     * listed, leaves it as it was.
     */
    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
        case -2:
        case 0:
        default:
            break;

        case -3:
        case -1:
            audio.lastBadHtml = url;
            break;
        }
        audio.showShoutcastInfo(item, ShoutcastInfo.empty());
    }
}
