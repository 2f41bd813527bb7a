/*
 * Removes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audio214252 activity) {
		this.activity = activity;
	}
	
	private final Audio214252 activity;
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
