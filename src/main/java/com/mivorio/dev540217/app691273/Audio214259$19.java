/*
 * Runnable that tells the user, with a long toast on the Audio214259 screen, that track info could
 * not be fetched.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214259$19 implements Runnable
{
	final Audio214259 outer;

	Audio214259$19(final Audio214259 _outer) {
		super();
		this.outer = _outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
