/*
 * Removes dialog 3 on the enclosing Audio214248 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214248$19
        implements Runnable {
    final Audio214248 this$0;

    Audio214248$19(Audio214248 audio) {
        this$0 = audio;
    }

    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
