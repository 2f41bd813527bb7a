/*
 * Metadata listener bound to one Audio214211 and AudioItem. Successful Shoutcast info goes to the
 * outer activity's handler with the item. Failures with reason -1 or -3 keep the returned HTML in
 * lastBadHtml, while -2 and any other reason are ignored.
 */
package com.mivorio.dev540217.app691273;

final class Audio214211$16 implements MetadataTask.ResultListener
{

    final Audio214211 outer;
    final AudioItem audioItem;

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        Audio214211.access$3100(outer, audioItem, shoutcastinfo);
    }

    @Override
    public final void onFailure(String html, int reason)
    {
        switch (reason)
        {
        case -2: 
        default:
            break;

        case -3: 
        case -1: 
            outer.lastBadHtml = html;
            break;
        }
    }

    Audio214211$16(Audio214211 audio214211, AudioItem audioitem)
    {
        outer = audio214211;
        audioItem = audioitem;
    }
}
