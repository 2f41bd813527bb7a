/*
 * Forwards a ShoutCast info result for one item to Audio214258 through access$3100; on error it
 * stores the message in the outer object's fetchError only for codes -1 and -3 and ignores every
 * other code.
 */
package com.mivorio.dev540217.app691273;

// Listener for getting ShoutCast info.
final class Audio214258$16 implements HtmlFetchTask.ResultListener
{

    @Override
    public final void onResult(ShoutcastInfo shoutCastInfo)
    {
        Audio214258.access$3100(outer, item, shoutCastInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
        default:
            return;

        case -1:
        case -3:
            outer.fetchError = message;
            break;
        }
    }

    final Audio214258 outer;
    final AudioItem item;

    Audio214258$16(Audio214258 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }
}
