/*
 * Passes the outcome of an HTML fetch to the browser's showTrackInfo for the given item. A failed
 * fetch still calls showTrackInfo, with ShoutcastInfo.empty() in place of fetched data, and for
 * some error codes it first stores the failing URL in lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class AudioBrowserTrackCallback implements HtmlFetchTask.ResultListener {
    AudioBrowserTrackCallback(Audio214260 browser, AudioItem audioItem) {
        this.owner = browser;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 keep the URL on the browser. Other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
        owner.showTrackInfo(item, ShoutcastInfo.empty());
    }

    final AudioItem item;
    final Audio214260 owner;
}
