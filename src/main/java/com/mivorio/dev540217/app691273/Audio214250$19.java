package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214250$19 implements Runnable
{
  final Audio214250 owner;

  Audio214250$19(Audio214250 paramAudio214249)
  {
    this.owner = paramAudio214249;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the
    // message.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
