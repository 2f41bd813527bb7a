package com.mivorio.dev540217.app691273;

/**
 * Passes HTML fetch results to the activity. Result codes -3 and -1 keep the failed URL in
 * lastBadHtml, and all other codes are ignored.
 */
final class MetadataResultListener implements HtmlFetchTask.ResultListener {
	   final Audio214227 owner;
	   final AudioItem item;

       MetadataResultListener(Audio214227 activity, AudioItem track) {
    	   owner = activity;
           item = track;
           }

	@Override
	public final void onResult(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		switch(code) {
			case -3 :
			case -1 :
				owner.lastBadHtml = url;
				break;
           
			default :
				break;
		}
		owner.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
