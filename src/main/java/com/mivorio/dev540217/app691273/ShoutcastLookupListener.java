/*
 * Passes a Shoutcast lookup result, with the item it belongs to, to a static method on
 * Audio214225, and for some error severities keeps the reason on that object.
 */
package com.mivorio.dev540217.app691273;

final class ShoutcastLookupListener implements ShoutcastLookup.ResultListener
{
    final Audio214225 audio;
    final AudioItem item;

    ShoutcastLookupListener(Audio214225 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        Audio214225.access$3100(audio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String reason, int severity)
    {
        // Only severities -3 and -1 store the reason in lastBadHtml; -2 and any other value leave
        // it unchanged.
        switch(severity)
        {
        case -3: 
        case -1: 
            audio.lastBadHtml = reason;
            break;

        case -2: 
        default:
            break;
        }
    }
}
