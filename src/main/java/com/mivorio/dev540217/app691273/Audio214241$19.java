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
		// Dialog 3 is closed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
