package com.mivorio.dev540217.app691273;

/**
 * Shows fetched Shoutcast info for the item.
 */
final class Audio214239$16 implements HtmlFetchTask.ResultListener {
	final Audio214239 audio;
	final AudioItem item;

	Audio214239$16(Audio214239 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.audio.showShoutcastInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only failure codes -1 and -3 keep the URL.
		switch (code) {
		case -1:
		case -3:
			this.audio.lastBadHtml = url;
			break;
		default:
			break;
		}
		this.audio.showShoutcastInfo(this.item, ShoutcastInfo.empty());
	}
}
