/*
 * Runnable that removes dialog 3 from its Audio214220 and shows the unable_to_get_track_info
 * string as a toast.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214220$19 implements Runnable {
    final Audio214220 audio;

    Audio214220$19(Audio214220 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
