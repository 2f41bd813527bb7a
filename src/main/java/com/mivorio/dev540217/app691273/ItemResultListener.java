package com.mivorio.dev540217.app691273;

final class ItemResultListener implements HtmlFetchTask.ResultListener
{
	final Audio214268 audio;
	
	private final AudioItem item;

	ItemResultListener(Audio214268 page, AudioItem item)
	{
		audio = page;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the URL; every other code leaves lastBadHtml unchanged.
		switch (code)
		{
		case -3: 
		case -1:
			audio.lastBadHtml = url;
			break;
		}
		audio.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
