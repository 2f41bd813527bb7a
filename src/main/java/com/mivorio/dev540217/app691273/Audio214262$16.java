/*
 * Forwards an HTML fetch for one audio item to its Audio214262: results go to showTrackInfo, and
 * some status texts are stored as lastBadHtml.
 */
package com.mivorio.dev540217.app691273;

final class Audio214262$16 implements HtmlFetchTask.ResultListener {
	final Audio214262 audio;
	final AudioItem item;
	
	Audio214262$16(Audio214262 audio, AudioItem item) {
		this.audio=audio;
		this.item=item;
	}
	

	@Override
	public final void onResult(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String result, int status) {
        // Any other status code is ignored.
        switch(status) {
        // keep the text reported with these status codes
        case -3:
        case -1:
        	audio.lastBadHtml=result;
            break;
        }
	}

}
