package com.mivorio.dev540217.app691273;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it fetches and shows nothing, so the ad
 * containers stay empty.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void initialize() {
	}

	public static void setupAds(Activity activity, LinearLayout adLayout) {
		setupAds(activity, adLayout, AdSettings.AdPlacement.Content);
	}

	public static void setupAds(Activity activity, LinearLayout adLayout, AdSettings.AdPlacement placement) {
	}

	public static void refresh() {
	}

	public static void onInterstitialStateChanged() {
	}
}
