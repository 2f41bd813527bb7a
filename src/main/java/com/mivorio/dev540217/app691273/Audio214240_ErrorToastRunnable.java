/*
 * Runnable that removes the owner's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214240_ErrorToastRunnable implements Runnable {
    final Audio214240 owner;

    Audio214240_ErrorToastRunnable(final Audio214240 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
