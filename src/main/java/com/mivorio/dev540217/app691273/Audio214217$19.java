/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214217$19 implements Runnable {
	Audio214217$19(Audio214217 audio214217) {
		owner = audio214217;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio214217 owner;
}
