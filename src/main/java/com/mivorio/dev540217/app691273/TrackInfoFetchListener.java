/*
 * Passes a ShoutcastInfo result to showTrackInfoDialog together with the track; on error codes -3
 * and -1 it stores the returned HTML in lastBadHtml and ignores every other code.
 */
package com.mivorio.dev540217.app691273;

final class TrackInfoFetchListener implements ShoutcastInfoFetcher.ResultListener {
    final AudioItem track;
    final Audio214229 audio;
 
	TrackInfoFetchListener(Audio214229 audio, AudioItem track) {
		super();
		this.audio = audio;
		this.track = track;
	}
 
	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
		}
	}
 
	@Override
	public final void onResult(ShoutcastInfo info) {
		audio.showTrackInfoDialog(track, info);
	} 
}
