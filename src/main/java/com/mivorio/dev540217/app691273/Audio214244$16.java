package com.mivorio.dev540217.app691273;

/**
 * Result listener for the fetch for one AudioItem; it forwards results to the enclosing
 * Audio214244.
 */
final class Audio214244$16 implements HtmlFetchTask.ResultListener {
    final Audio214244 page;
    final AudioItem item;

    Audio214244$16(Audio214244 page, AudioItem item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        page.showTrackInfo(item, shoutcastinfo);

    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            // Only error codes -3 and -1 keep the URL in lastBadHtml; all other codes are
            // ignored.
            case -3:
            case -1:
                // Store the URL for these error codes
                page.lastBadHtml = url;
                break;
            default:
                break;
        }
        page.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
