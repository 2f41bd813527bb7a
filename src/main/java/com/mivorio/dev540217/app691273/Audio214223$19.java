/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214223$19
        implements Runnable {
    final Audio214223 activity;

    Audio214223$19(Audio214223 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
