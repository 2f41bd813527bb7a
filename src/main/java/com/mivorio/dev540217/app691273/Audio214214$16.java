package com.mivorio.dev540217.app691273;

final class Audio214214$16 implements HtmlFetchTask.ResultListener {
    final Audio214214 page;
    final AudioItem item;
    
    Audio214214$16(final Audio214214 page, final AudioItem item) {
        this.page = page;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        page.showShoutcastInfo(item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only status codes -3 and -1 keep the URL. Every other code leaves it unset.
        switch (code) {
            case -3:
            case -1: {
                page.lastBadHtml = url;
                break;
            }
            default:
                break;
        }
        page.showShoutcastInfo(item, ShoutcastInfo.empty());
    }
}
