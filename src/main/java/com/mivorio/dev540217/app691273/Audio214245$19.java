/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214245$19 implements Runnable {
	final Audio214245 owner;

	Audio214245$19(Audio214245 owner) {
		this.owner = owner;
	}

	@Override
	public final void run () {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
