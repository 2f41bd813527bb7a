/*
 * Receives an HtmlFetchTask result for one audio item: a result goes to showTrackInfo with the
 * owner and item. Of the error codes, only -3 and -1 keep the returned HTML in owner.lastBadHtml;
 * others are ignored.
 */
package com.mivorio.dev540217.app691273;

final class Audio214249$16 implements HtmlFetchTask.ResultListener {
	final Audio214249 owner;
	final AudioItem audioItem;

	Audio214249$16(Audio214249 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		Audio214249.showTrackInfo(owner, audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(final String html, final int error) {
		switch (error) {
			case -3:
			case -1: {
				owner.lastBadHtml = html;
			}
		}
	}
}
