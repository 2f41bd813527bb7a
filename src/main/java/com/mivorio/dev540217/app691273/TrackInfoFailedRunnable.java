/*
 * Builds a Runnable that removes the owner's dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class TrackInfoFailedRunnable
implements Runnable {
	final Audio214268 owner;

	TrackInfoFailedRunnable(Audio214268 activity) {
		owner = activity;
		}
			   
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
