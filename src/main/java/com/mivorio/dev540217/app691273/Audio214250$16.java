/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem: results go with the item to
 * access$3100 on the owner, and errors of type -1 or -3 keep the HTML in lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class Audio214250$16 implements HtmlFetchTask.ResultListener {
	final Audio214250 owner;
	final AudioItem item;

	Audio214250$16(Audio214250 param1, AudioItem param2) {
		owner = param1;
		item = param2;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		Audio214250.access$3100(owner,item, shoutcastInfo);
	}

	@Override
	public final void onError(String invalidHtml, int errorType) {
		switch (errorType) {
			// Any other error type is ignored.
			case -1:
			case -3:
				owner.lastBadHtml = invalidHtml;
				return;
		}
	}
}
