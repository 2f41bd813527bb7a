/*
 * Forwards received Shoutcast info with its audio item to Audio214217.showCompleteTrackInfo, and
 * stores the html of some failed fetches on the owner.
 */
package com.mivorio.dev540217.app691273;

final class Audio214217$16 implements HtmlFetchTask.ResultListener {
	Audio214217$16(Audio214217 audio214217, AudioItem ai) {
		owner = audio214217;
		item = ai;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo scInfo) {
		Audio214217.showCompleteTrackInfo(owner, item, scInfo);
	}

	@Override
	public final void onHtmlResult(String html, int responseCode) {
		// Only codes -1 and -3 record the html in owner.lastBadHtml; other codes leave it
		// unchanged.
		switch (responseCode) {
			case -1:
			case -3: {
				owner.lastBadHtml = html;
				break;
			}
		}
	}

	final Audio214217 owner;
	final AudioItem item;
}
