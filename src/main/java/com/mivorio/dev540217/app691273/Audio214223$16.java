/*
 * Listener for an HTML fetch tied to one activity and audio item. A result goes to
 * Audio214223.access$3100, and errors with code -3 or -1 store the message in lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class Audio214223$16
        implements HtmlFetchTask.ResultListener {
    final Audio214223 activity;
    final AudioItem item;

    Audio214223$16(Audio214223 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;

    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio214223.access$3100(this.activity, this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Error codes other than -3 and -1 are ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
