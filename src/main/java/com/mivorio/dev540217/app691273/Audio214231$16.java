/*
 * Forwards fetched Shoutcast info for one item to the owning Audio214231 through access$3100. On
 * error types -3 or -1, it keeps the error message in lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class Audio214231$16 implements HtmlFetchTask.ResultListener {
	final Audio214231 audio;
	final AudioItem item;

	Audio214231$16(Audio214231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(final ShoutcastInfo info) {
		Audio214231.access$3100(audio, item, info);
	}

	@Override
	public final void onError(String message, int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			audio.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
