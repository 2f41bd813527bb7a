package com.mivorio.dev540217.app691273;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Audio214218$19 implements Runnable {
	final Audio214218 audio;

	Audio214218$19(final Audio214218 in) {
		audio = in;
	}	
    
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();			
	}
}
