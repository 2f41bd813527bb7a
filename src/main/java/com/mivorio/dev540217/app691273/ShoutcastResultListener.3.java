/*
 * Forwards a fetched Shoutcast result for one audio item to the activity for display, and on
 * failure stores the raw HTML in the activity.
 */
package com.mivorio.dev540217.app691273;

final class ShoutcastResultListener implements HtmlFetchTask.ResultListener {
	ShoutcastResultListener(Audio214252 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	private final Audio214252 activity;
	private final AudioItem item;

	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String html, int hint) {
		// keep the returned html for hints -1 and -3.
		switch (hint) {
		case -1:
		case -3:
			// Other hint values are ignored and leave lastBadHtml unchanged.
			activity.lastBadHtml = html;
		}
	}
}
