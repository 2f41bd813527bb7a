/*
 * Listener bound to one Audio214220 and one AudioItem. A ready ShoutcastInfo is passed together
 * with the item to Audio214220.access$3100. Error messages are kept in lastBadHtml only for some
 * error types.
 */
package com.mivorio.dev540217.app691273;

final class Audio214220$16 implements HtmlFetchTask.ResultListener {
    final Audio214220 audio;
    final AudioItem item;

    Audio214220$16(Audio214220 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemReady(ShoutcastInfo info) {
        Audio214220.access$3100(this.audio, this.item, info);
    }

    @Override
    public final void onError(String message, int type) {
        // Only error types -3 and -1 keep their message in lastBadHtml. All other types are
        // ignored.
        switch (type) {
            case -3:
            case -1:
                this.audio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
