/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; outer must be a
 * Context for Toast.makeText.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214253$19 implements Runnable
{
	final Audio214253 outer;

	Audio214253$19(Audio214253 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
