/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214265$TrackInfoErrorRunnable implements Runnable {
    final Audio214265 activity;
    
    Audio214265$TrackInfoErrorRunnable(Audio214265 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
