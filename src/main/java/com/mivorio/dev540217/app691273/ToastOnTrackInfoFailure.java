/*
 * Runnable that closes dialog 3 on the owning Audio214254 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class ToastOnTrackInfoFailure implements Runnable {
	final Audio214254 owner;
	
	ToastOnTrackInfoFailure(Audio214254 owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
