/*
 * Passes the results of parsing one item's track info to the enclosing Audio214248: parsed info
 * goes to showTrackInfo, and for error codes -1 and -3 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class Audio214248$16
        implements TrackInfoParser.Listener {
    final Audio214248 this$0;
    final AudioItem val$item;

    Audio214248$16(Audio214248 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onParsed(ParsedTrackInfo info) {
        this$0.showTrackInfo(val$item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Code -2 and any other unlisted code return early, while -1 and -3 fall through to the
        // assignment below the switch.
        switch (code) {
            case -2:
            default:
                return;
            case -1:
            case -3:
        }
        this$0.lastBadHtml = html;
    }
}
