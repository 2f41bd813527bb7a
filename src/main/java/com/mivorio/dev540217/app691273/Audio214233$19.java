package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214233$19 implements Runnable {
    final Audio214233 audio;
    Audio214233$19(Audio214233 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
