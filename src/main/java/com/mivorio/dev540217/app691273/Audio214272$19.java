/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info, leaving all
 * track fields unchanged and opening no info dialog.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214272$19 implements Runnable {
  final Audio214272 this$0;

  Audio214272$19(Audio214272 this$0) {
    super();
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
