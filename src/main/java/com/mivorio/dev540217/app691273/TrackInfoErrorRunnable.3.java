/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio214236 activity;

    TrackInfoErrorRunnable(Audio214236 audio214236) {
        this.activity = audio214236;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
