package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214241$19 implements Runnable {
	
	final Audio214241 outer;
	
	Audio214241$19(Audio214241 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
