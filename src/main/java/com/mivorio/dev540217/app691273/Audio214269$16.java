package com.mivorio.dev540217.app691273;

/** Implementation of the MetadataTask.ResultListener interface */
final class Audio214269$16 implements MetadataTask.ResultListener {

    final Audio214269 outer;

    final AudioItem item;

    Audio214269$16(Audio214269 audio214269, AudioItem audioitem) {
        outer = audio214269;
        item = audioitem;
    }

    /**
     * Runs when metadata arrives and hands it to the outer activity.
     */
    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        // call common implementation
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String text, int code) {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Every other code is dropped.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = text;
                break;
            default:
                break;
        }
    }
}
