package com.mivorio.dev540217.app691273;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second from start() until stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts ticking; a running timer starts over rather than ticking twice. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
