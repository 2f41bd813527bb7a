/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio214229 audio;
 
	TrackInfoErrorTask(Audio214229 audio) {
		super();
		this.audio = audio;
	}
 
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} 
}
