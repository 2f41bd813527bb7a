/*
 * Carries the result of an HtmlFetchTask back to an Audio214227 activity, where the fetched
 * ShoutcastInfo is shown for the item captured at construction.
 */
package com.mivorio.dev540217.app691273;

final class Audio214227$16
    implements HtmlFetchTask.ResultListener
{

    final Audio214227 activity;
    final AudioItem item;

    /**
     * Both references are kept so the callback can reach the same activity and item once the fetch
     * finishes.
     */
    Audio214227$16(Audio214227 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; all other codes are ignored.
        switch (i)
        {
            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
