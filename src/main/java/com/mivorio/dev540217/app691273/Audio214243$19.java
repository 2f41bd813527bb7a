/*
 * Runnable that closes dialog 3 on the owning Audio214243 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214243$19
implements Runnable {
    final Audio214243 this$0;

    Audio214243$19(Audio214243 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
