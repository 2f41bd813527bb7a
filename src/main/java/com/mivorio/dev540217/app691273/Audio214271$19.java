/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214271$19 implements Runnable {
	final Audio214271 activity;
	
	Audio214271$19(Audio214271 paramActivity) {
		activity = paramActivity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dismisses dialog 3 first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
