package com.mivorio.dev540217.app691273;

final class Audio214266$16 implements HtmlFetchTask.ResultListener {

    final Audio214266 page;
    final AudioItem item;

    Audio214266$16(Audio214266 page, AudioItem item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        // Passes along the item captured when this listener was created.
        page.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only status codes -3 and -1 store the URL; every other code leaves it unset.
        switch (code) {
        	case -3:
        	case -1:
        		page.lastBadHtml = url;
        		break;
        	default:
        		break;
        }
        page.showTrackInfo(item, ShoutcastInfo.empty());
    }
}
