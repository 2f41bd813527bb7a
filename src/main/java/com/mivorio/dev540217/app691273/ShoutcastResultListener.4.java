package com.mivorio.dev540217.app691273;

// Receives the result of fetching shoutcast stream info for an item
final class ShoutcastResultListener implements HtmlFetchTask.ResultListener {
	final Audio214254 owner;
	final AudioItem item;
	
	ShoutcastResultListener(Audio214254 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	
	@Override
	public void onResult(ShoutcastInfo info) {
		owner.playAudioInt(item, info);
	}
	@Override
	public void onError(String err, int code) {
		// Only codes -3 and -1 keep the error text in owner.lastBadHtml. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = err;
			break;
		default:
			break;
		}
	}
}
