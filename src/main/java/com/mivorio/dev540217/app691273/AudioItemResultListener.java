package com.mivorio.dev540217.app691273;

/**
 * Receives the stream status result for one item and hands it to the owner.
 */
final class AudioItemResultListener
		implements
			HtmlFetchTask.ResultListener
{
	final Audio214267		owner;
	final AudioItem	item;

	AudioItemResultListener(Audio214267 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		owner.playRemoteStation(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL; all other codes leave it unset.
		switch (code) {
			case -3 :
			case -1 :
				owner.lastBadHtml = url;
				break;
			default :
				break;
		}
		owner.playRemoteStation(item, ShoutcastInfo.empty());
	}
}
