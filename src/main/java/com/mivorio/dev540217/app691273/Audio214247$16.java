package com.mivorio.dev540217.app691273;

final class Audio214247$16 implements HtmlFetchTask.ResultListener {
	final Audio214247 audio;
	final AudioItem item;

	Audio214247$16(Audio214247 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastBadHtml; every code still shows the item's own
		// info.
		switch (code) {
			case -3:
			case -1:
				this.audio.lastBadHtml = url;
			default:
		}
		this.audio.showTrackInfo(this.item, ShoutcastInfo.empty());
	}
}
