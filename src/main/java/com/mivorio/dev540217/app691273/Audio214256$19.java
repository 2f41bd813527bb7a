package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214256$19 implements Runnable {
	final Audio214256 owner;

	Audio214256$19(Audio214256 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The dialog is removed before the toast reports that track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
