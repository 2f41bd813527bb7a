/*
 * Base for interstitial ad helpers whose subclasses supply the state, readiness and display logic.
 * show stores a caller action and runs it before display, after display, or when the ad is
 * dismissed or closed, depending on getState. AdManager is notified whenever that stage is
 * reached. A single static receiver, shared by all helpers, listens for the app's playback state
 * broadcasts and captures the current audio item on a Paused state while one is awaited.
 */
package com.mivorio.dev540217.app691273;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static AudioItem currentItem;
    static boolean audioWasPlaying;
    /**
     * Cleared once a Paused broadcast has supplied currentItem, so only the first such broadcast
     * after it is set is captured.
     */
    static boolean awaitingAudioItem;

    /**
     * Whether this specific implementation is used; true by default.
     */
    boolean enabled = true;

    /**
     * Each show call replaces this action; it runs at most once.
     */
    private Runnable pendingAction;
    private static AudioServiceReceiver audioReceiver;

    /**
     * Does nothing while a receiver is registered. On Android 13 and later the not-exported flag
     * stops other apps from delivering to it.
     */
    static void registerReceiver (Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(audioReceiver, filter);
            }
        }
    }

    static void unregisterReceiver (Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e){
                // Already unregistered for some reason
                StringBuilder sb = new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ");
                sb.append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering fails, so a later registerReceiver registers afresh.
            audioReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so later callbacks in the same show cycle cannot run the
            // action twice.
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);

    public final boolean show(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialStateChanged();
        }

        boolean displayed = displayAd(activity);
        // If the ad could not be displayed, the action runs anyway so the caller's flow continues.
        // For RUN_BEFORE_SHOW it already ran, and this second call is a no-op.
        if (!displayed || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialStateChanged();
        }
        return displayed;
    }

    protected abstract boolean displayAd(Activity activity);
    protected abstract boolean isReady();

    protected void onAttach(Activity activity) {}

    /**
     * A dismiss runs the action in both dismiss states, while a close runs it only for
     * RUN_ON_DISMISS_OR_CLOSE.
     */
    protected final void onAdDismissed() {
        if (getState() == InterstitialState.RUN_ON_DISMISS || getState() == InterstitialState.RUN_ON_DISMISS_OR_CLOSE)
            runPendingAction();
        AdManager.onInterstitialStateChanged();
    }

    protected final void onAdClosed() {
        if (getState() == InterstitialState.RUN_ON_DISMISS_OR_CLOSE)
            runPendingAction();
        AdManager.onInterstitialStateChanged();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");

                // The state extra must be the exact name of a PlaybackState constant for valueOf
                // to accept it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state){
                    case Paused:
                        if (awaitingAudioItem){
                            currentItem = intent.getParcelableExtra("com.mivorio.dev540217.app691273.extra.CURRENT_ITEM");
                            awaitingAudioItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
