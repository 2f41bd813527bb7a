package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214244$19 implements Runnable {
    final Audio214244 page;

    Audio214244$19(Audio214244 page) {
        this.page = page;
    }

    @Override
    public final void run() {
        // Removes dialog 3, as the other track-info callbacks do, then reports the failure in a
        // long toast.
        page.removeDialog(3);
        Toast.makeText(page, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
