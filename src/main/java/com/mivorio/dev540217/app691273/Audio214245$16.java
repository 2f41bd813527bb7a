/*
 * Metadata result listener for one item: it passes Shoutcast info to owner.updateTrackInfoText,
 * and for error codes -3 or -1 it stores the response in owner.lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class Audio214245$16 implements MetadataTask.ResultListener {
	final Audio214245 owner;
	final AudioItem item;

	Audio214245$16(Audio214245 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo (ShoutcastInfo shoutcastInfo) {
		owner.updateTrackInfoText(item, shoutcastInfo);
	}

	@Override
	public final void onError(String response, int code)
	{
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = response;
			break;
		default:
			break;
		}
	}
}
