package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214230$19 implements Runnable {

	  final Audio214230 audio;

     Audio214230$19(Audio214230 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
