/*
 * Passes a metadata task's result to Audio214259 to show track info for the captured item; on
 * error code -1 or -3 it keeps the returned HTML in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev540217.app691273;

final class Audio214259$16 implements MetadataTask.ResultListener
{
	final Audio214259 outer;
	final AudioItem item;

	Audio214259$16(final Audio214259 _outer, final AudioItem _item) {
		super();
		this.outer = _outer;
		this.item = _item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
			case -3:
			case -1: {
				this.outer.lastBadHtml = html;
				break;
			}
		}
	}
}
