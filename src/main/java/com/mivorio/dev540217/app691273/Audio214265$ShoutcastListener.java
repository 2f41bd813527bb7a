/*
 * Passes fetched Shoutcast info for an item to showTrackInfo, and on a parse error keeps the
 * returned HTML on the activity.
 */
package com.mivorio.dev540217.app691273;

final class Audio214265$ShoutcastListener implements ShoutcastInfoFetcher.ResultListener {
    final Audio214265 activity;
    final AudioItem item;
    
    Audio214265$ShoutcastListener(Audio214265 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio214265.showTrackInfo(activity, item, info);
    }
    
    @Override
    public final void onError(String html, int parsingErrorCode) {
        // remember the HTML for these two error codes
        switch (parsingErrorCode) {
        // Other error codes are ignored, which leaves any HTML stored earlier in place.
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        }
    }
}
