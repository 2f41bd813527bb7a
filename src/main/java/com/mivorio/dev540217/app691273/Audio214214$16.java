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
    public final void onError(final String s, final int n) {
        // Only status codes -3 and -1 keep their message. Every other code leaves it unset.
        switch (n) {
            case -3:
            case -1: {
                page.shoutcastMessage = s;
                break;
            }
            default:
                break;
        }
        page.showShoutcastInfo(item, ShoutcastInfo.empty());
    }
}
