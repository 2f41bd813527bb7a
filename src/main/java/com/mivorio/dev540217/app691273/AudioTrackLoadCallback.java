/*
 * Callback for a fetch about one item: a result goes to the owner's showTrackInfo(), and an error
 * may keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class AudioTrackLoadCallback implements HtmlFetchTask.ResultListener {
	
	final Audio214263 owner;
	final AudioItem item;
	
	AudioTrackLoadCallback(Audio214263 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int error) {
				
		// Only error codes -3 and -1 keep the HTML; every other code is ignored.
		switch(error) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}				
	}
}
