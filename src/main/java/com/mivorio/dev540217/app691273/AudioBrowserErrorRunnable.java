/*
 * Runnable that removes dialog 3 from the browser and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class AudioBrowserErrorRunnable implements Runnable {
  AudioBrowserErrorRunnable(Audio214260 browser) {
    this.owner = browser;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Audio214260 owner;
}
