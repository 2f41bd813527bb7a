/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * outer object as context.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214258$19 implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio214258$19(Audio214258 audio)
    {
        outer = audio;
    }

    final Audio214258 outer;
}
