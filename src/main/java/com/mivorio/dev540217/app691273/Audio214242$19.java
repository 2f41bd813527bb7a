/*
 * Handles failure to get track info: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214242$19 implements Runnable {

    final Audio214242 activity;

    Audio214242$19(Audio214242 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
