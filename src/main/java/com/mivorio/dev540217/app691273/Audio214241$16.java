package com.mivorio.dev540217.app691273;

final class Audio214241$16 implements HtmlFetchTask.ResultListener {
	
	final Audio214241 outer;
	final AudioItem item;
	
	Audio214241$16(Audio214241 outer, AudioItem item) {
		super();
		this.outer = outer;
		
		this.item = item;
	}

	/**
	 * Forwards the chosen stream info together with the captured audio item.
	 */
	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 store the URL in lastBadHtml; other codes are ignored.
		switch (code) {
		case -1:
		case -3:
			outer.lastBadHtml = url;
			break;

		default:
			break;
		}		
		outer.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
