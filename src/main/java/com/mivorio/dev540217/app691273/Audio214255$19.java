package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214255$19
  implements Runnable
{
  final Audio214255 activity;

  Audio214255$19(Audio214255 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first so it does not stay up behind
    // the message.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
