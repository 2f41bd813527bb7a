package com.mivorio.dev540217.app691273;

final class Audio214233$16 implements HtmlFetchTask.ResultListener {
    final AudioItem item;
    final Audio214233 audio;
    Audio214233$16(Audio214233 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }
    @Override
    public final void onError(String url, int code) {
        // The URL is kept only for result codes -3 and -1; any other code leaves lastBadHtml as
        // it was.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
        audio.showTrackInfo(item, ShoutcastInfo.empty());
    }
    @Override
    public final void onResult(ShoutcastInfo shoutcastTrackInfo) {
        // Stream info goes straight to showTrackInfo for the same item.
        audio.showTrackInfo(item, shoutcastTrackInfo);
    }
}
