/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214262$19 implements Runnable {
	final Audio214262 audio;

	Audio214262$19(Audio214262 audio) {
		this.audio=audio;
	}
	

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
