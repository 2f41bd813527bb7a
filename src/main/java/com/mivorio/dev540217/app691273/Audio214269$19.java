package com.mivorio.dev540217.app691273;

import android.widget.Toast;

/** Implementation of the Runnable interface */
final class Audio214269$19 implements Runnable {

    final Audio214269 outer;

    Audio214269$19(Audio214269 audio214269) {
        outer = audio214269;
    }

    /**
     * This error path closes dialog 3 and shows a long toast instead of the track info dialog.
     */
    @Override
    public final void run() {
        // dismiss dialog
        outer.removeDialog(3);
        // show error msg
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
