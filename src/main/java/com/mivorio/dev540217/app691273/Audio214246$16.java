/*
 * Hands the retriever's results back to the owner: a successful lookup goes to showTrackInfo with
 * the item captured at construction, while an error may only record the tag.
 */
package com.mivorio.dev540217.app691273;

final class Audio214246$16 implements TrackInfoRetriever.ResultListener {

    Audio214246$16(Audio214246 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String tag, int errorType) {
        switch (errorType) {
            // Only error types -3 and -1 store the tag in lastBadHtml; any other type is dropped
            // with no state change.
            case -3:
            case -1:
                owner.lastBadHtml = tag;
                break;
            default:
                break;
        }
    }

    final Audio214246 owner;
    final AudioItem item;
}
