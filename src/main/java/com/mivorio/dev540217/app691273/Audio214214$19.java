package com.mivorio.dev540217.app691273;

import android.widget.Toast;

final class Audio214214$19 implements Runnable {
    final Audio214214 page;
    
    Audio214214$19(final Audio214214 page) {
        this.page = page;
    }
    
    @Override
    public final void run() {
        page.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the message.
        Toast.makeText(page, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
