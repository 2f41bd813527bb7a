package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214266$19 implements Runnable {

    final Audio214266 page;

    Audio214266$19(Audio214266 page) {
        this.page = page;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here too, as on the paths that have info, before the failure toast.
        page.removeDialog(3);
        Toast.makeText(page, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
