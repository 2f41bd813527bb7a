/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem. A result is passed with that item to
 * a method of the owning Audio214243. On error, the response text is kept in lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class Audio214243$16 implements HtmlFetchTask.ResultListener {
    final Audio214243 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio214243$16(Audio214243 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // Hands the item captured at construction to the owner together with the fetched info.
        Audio214243.access$3100(this.this$0, this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String string2, int n) {
        // Only these error codes keep the received response
        switch (n) {
            case -3: 
            case -1: 
                this.this$0.lastBadHtml = string2;
                break;
            default:
                break;
        }
    }
}
