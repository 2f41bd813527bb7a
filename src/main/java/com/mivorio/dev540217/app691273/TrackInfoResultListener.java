package com.mivorio.dev540217.app691273;

final class TrackInfoResultListener implements HtmlFetchTask.ResultListener {
	final Audio214228 activity;
	final AudioItem item;

	TrackInfoResultListener(Audio214228 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;

	}

	@Override
    public final void onError(String url, int code)
    {
        // Keep the URL only for codes -1 and -3
        switch(code)
        {
        // The URL for any other code is dropped.
        default:
            break;

        case -1:
        case -3:
            // Only codes -1 and -3 store the URL on the activity.
            activity.lastBadHtml = url;
            break;
        }
        activity.showTrackInfo(item, ShoutcastInfo.empty());
    }

	@Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }
}
