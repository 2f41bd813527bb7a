package com.mivorio.dev540217.app691273;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store links: in the store app when one handles them, else at the store's web address.
 */
public final class MarketUtils {
	/** The address an alternate store's links start with; empty when the app uses the usual store. */
	private static final String ALTERNATE_MARKET_URL = "";

	private MarketUtils() {
	}

	/** Reports whether the device is an Amazon one, whose store takes amzn:// links. */
	public static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean useAlternateMarket() {
		return !ALTERNATE_MARKET_URL.isEmpty();
	}

	/** Returns the alternate store's address for a store sub-link, or null when there is none. */
	public static String getAlternateMarketUrl(Context context, String sublink) {
		String packageName = parsePackageName(sublink);
		return packageName.length() > 0 && useAlternateMarket() ? ALTERNATE_MARKET_URL + packageName : null;
	}

	/**
	 * Returns the package a sub-link such as "details?id=com.example&hl=en" names, or "" when it
	 * names none (a developer page, say).
	 */
	public static String parsePackageName(String sublink) {
		if (!sublink.startsWith("details?")) {
			return "";
		}
		String packageName = Uri.parse("market://" + sublink).getQueryParameter("id");
		return packageName == null ? "" : packageName;
	}

	/** Opens the link in the app that handles it, or the fallback address in a browser. */
	public static void openMarketLink(Context context, String uri, String fallbackUri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			openInBrowser(context, fallbackUri);
		}
	}

	/** Reports whether the address is a store page on the web, which the store app can open. */
	public static boolean isMarketUrl(String url) {
		return url.startsWith("http://play.google.com/store/") || url.startsWith("https://play.google.com/store/");
	}

	/** Opens a store web address in the store app; false when no app handles it. */
	public static boolean openMarketUrl(Context context, String url) {
		String sublink = url.substring(url.indexOf("/store/") + "/store/".length());
		if (sublink.startsWith("apps/")) {
			sublink = sublink.substring("apps/".length());
		}
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + sublink)));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the address in a browser; throws ActivityNotFoundException when there is none. */
	public static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
