package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214222$19
  implements Runnable
{
  final Audio214222 audio;

  Audio214222$19(Audio214222 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
