/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214257$19 implements Runnable {
	final Audio214257 this$0;
	
	Audio214257$19(Audio214257 activity) {
		this.this$0 = activity;
	}
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast localToast = Toast.makeText(this.this$0,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		localToast.show();
	}
}
