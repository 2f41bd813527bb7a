/*
 * Receives the result of a Shoutcast info fetch for one AudioItem and forwards it to the activity:
 * success shows the track info, error codes -3 and -1 store the message in lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev540217.app691273;

final class ShoutcastResultListener implements ShoutcastInfoFetcher.ResultListener {
    final Audio214236 activity;
    final AudioItem item;

    ShoutcastResultListener(Audio214236 audio214236, AudioItem audioItem) {
        this.activity = audio214236;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = errorMessage;
                return;
            default:
                return;
        }
    }
}
