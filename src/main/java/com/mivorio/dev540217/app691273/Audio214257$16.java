/*
 * Passes the result of an HTML fetch for one AudioItem back to the Audio214257 activity held in
 * this$0.
 */
package com.mivorio.dev540217.app691273;

final class Audio214257$16 implements HtmlFetchTask.ResultListener {
	final Audio214257 this$0;
	final AudioItem item;
	
	Audio214257$16(Audio214257 activity, AudioItem item) {
		this.this$0 = activity;
		this.item=item;
	}

	@Override
	public final void onSuccess(ShoutcastInfo shoutcastInfo) {
		this.this$0.onGetShoutcastInfoSuccess(item, shoutcastInfo);
	}

	@Override
	public final void onFailure(String html, int status) {
		// Only statuses -3 and -1 store the html in lastBadHtml; other failure statuses do
		// nothing.
		switch (status) {
		case -3:
		case -1:
				// Cache html from fetch.
				this.this$0.lastBadHtml = html;
				break;
			
		default:
			break;
		}
	}
}
