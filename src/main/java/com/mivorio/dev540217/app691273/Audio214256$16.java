package com.mivorio.dev540217.app691273;

final class Audio214256$16 implements HtmlFetchTask.ResultListener {
	final Audio214256 owner;
	final AudioItem item;

	Audio214256$16(Audio214256 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only statuses -3 and -1 keep the URL as lastBadHtml. All other statuses are ignored.
		switch (code) {
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
		owner.showTrackInfo(item, ShoutcastInfo.empty());
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
}
