/*
 * Handles the result of a track-info fetch for one item: on success it passes the info and the
 * item to the activity's showTrackInfo, and on failure it may only record html.
 */
package com.mivorio.dev540217.app691273;

final class Audio214242$16 implements HtmlFetchTask.ResultListener {

    final Audio214242 activity;
    final AudioItem item;

    Audio214242$16(Audio214242 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 keep the html in lastBadHtml. Code -2 and any other code do
            // nothing.
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            case -2:
            default:
        }
    }
}
