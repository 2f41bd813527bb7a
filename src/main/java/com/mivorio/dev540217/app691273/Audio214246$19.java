/*
 * Closes dialog 3 and shows a long toast saying the track information could not be fetched.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214246$19 implements Runnable {

    Audio214246$19(Audio214246 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

            // Close the dialog
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    final Audio214246 owner;
}
