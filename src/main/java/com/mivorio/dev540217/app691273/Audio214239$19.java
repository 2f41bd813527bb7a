package com.mivorio.dev540217.app691273;

import android.widget.Toast;

/**
 * On a failed lookup, closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio214239$19 implements Runnable {
	final Audio214239 audio;

	Audio214239$19(Audio214239 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast
				.makeText(this.audio, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
