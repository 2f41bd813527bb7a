/*
 * Closes dialog 3 on the given Audio214225 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio214225 audio;

    TrackInfoErrorRunnable(Audio214225 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, com.mivorio.dev540217.app691273.R.string.unable_to_get_track_info, 1).show();
    }
}
