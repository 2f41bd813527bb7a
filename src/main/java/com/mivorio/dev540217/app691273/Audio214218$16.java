/*
 * Passes the ShoutcastInfo fetched for one AudioItem to Audio214218.showTrackInfo.
 */
package com.mivorio.dev540217.app691273;

final class Audio214218$16 implements HtmlFetchTask.ResultListener {
	final Audio214218 audio;
	final AudioItem item;
	
	Audio214218$16(Audio214218 in, AudioItem ai) {
		audio = in;
		item = ai;
	}	

	@Override
	public final void onResult(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatus(String strUrl, int httpResponse) {
		// Only codes -3 and -1 record the URL in lastBadHtml.
		switch (httpResponse) {
			case -3:
			case -1:
				audio.lastBadHtml = strUrl;
				break;
			default:
				break;
		}
	}		
}
