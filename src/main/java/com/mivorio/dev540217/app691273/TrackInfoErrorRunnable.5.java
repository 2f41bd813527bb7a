package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class TrackInfoErrorRunnable
		implements
			Runnable
{
	final Audio214267		owner;

	TrackInfoErrorRunnable(Audio214267 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is the wait dialog
		owner.removeDialog(3);
		// Only the wait dialog is dismissed; the info dialog is not shown on this path.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
