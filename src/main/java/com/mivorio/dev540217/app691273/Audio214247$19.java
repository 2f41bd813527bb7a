package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214247$19 implements Runnable {
	final Audio214247 audio;

	Audio214247$19(Audio214247 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and reports the failure with a long toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
