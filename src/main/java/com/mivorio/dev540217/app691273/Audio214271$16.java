/*
 * Listener bound to one activity and AudioItem that hands fetched Shoutcast info to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev540217.app691273;

final class Audio214271$16 implements HtmlFetchTask.ResultListener {
	final Audio214271 activity;
	final AudioItem item;
	
	Audio214271$16(Audio214271 paramActivity, AudioItem paramItem) {
		activity = paramActivity;
		item = paramItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String html, int errorCode) {
		// Only error codes -3 and -1 keep the html in lastBadHtml; other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			{
				activity.lastBadHtml = html;
				break;
			}
		}
	}
}
