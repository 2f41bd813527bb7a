package com.mivorio.dev540217.app691273;

/**
 * When an interstitial helper runs its pending action, as returned by its getState().
 */
final class InterstitialState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_DISMISS = 2;
    static final int RUN_ON_DISMISS_OR_CLOSE = 3;

    private InterstitialState() {
    }
}
