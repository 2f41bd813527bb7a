package com.mivorio.dev540217.app691273;

/**
 * Result listener for the fetch for one AudioItem; it forwards results to the enclosing
 * Audio214244.
 */
final class Audio214244$16 implements HtmlFetchTask.ResultListener {    /* synthetic field */
    final Audio214244 this$0;    /* synthetic field */
    final AudioItem val$a;

    Audio214244$16(Audio214244 audio214244, AudioItem audioitem) {
        this$0 = audio214244;
        val$a = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$a, shoutcastinfo);

    }

    @Override
    public final void onError(String errmsg, int errcode) {
        switch (errcode) {
            // Only error codes -3 and -1 keep their message in lastBadHtml; all other codes are
            // ignored.
            case -3:
            case -1:
                // Store the error message for these error codes
                this$0.lastBadHtml = errmsg;
                break;
            default:
                break;
        }
        this$0.showTrackInfo(val$a, ShoutcastInfo.empty());
    }
}
