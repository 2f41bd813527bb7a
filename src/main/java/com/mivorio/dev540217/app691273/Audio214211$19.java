package com.mivorio.dev540217.app691273;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio214211$19 implements Runnable {
	Audio214211$19(Audio214211 audio214211) {
		outer = audio214211;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio214211 outer;
}
