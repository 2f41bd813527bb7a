/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the toast's context.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214249$19 implements Runnable {
	final Audio214249 owner;

	Audio214249$19(Audio214249 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
