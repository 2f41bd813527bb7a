/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214270$19 implements Runnable {
	final Audio214270 activity;

	Audio214270$19(Audio214270 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Show error message.
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
