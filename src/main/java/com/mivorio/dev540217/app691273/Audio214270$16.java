/*
 * Handles the outcome of a Shoutcast info fetch for one item: the info is shown through the
 * activity, and status codes -3 and -1 store the URL on the activity.
 */
package com.mivorio.dev540217.app691273;

final class Audio214270$16 implements ShoutcastInfoFetcher.ResultListener {
	final Audio214270 activity;
	final AudioItem item;

	Audio214270$16(Audio214270 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio214270.showTrackInfo(activity, item, shoutcastInfo);
	}

	@Override
	public final void onStatus(String url, int statusCode) {
		// Any other code leaves infoUrl unchanged.
		switch (statusCode) {
		case -3:
		case -1:
			activity.infoUrl = url;
			break;

		default:
			break;
		}
	}
}
