/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214231$19 implements Runnable {
	final Audio214231 audio;

	Audio214231$19(Audio214231 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
