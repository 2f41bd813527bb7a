package com.mivorio.dev540217.app691273;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours off the app's theme and off the toolbar theme it names.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** Returns the resource id an attribute of the theme points to, or 0 when it is not set. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** Returns the colour an attribute of the theme holds, or 0 when it is not set. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** Returns the context themed with the given style, e.g. the toolbar theme. */
	public static Context getThemedContext(Context context, int styleId) {
		return new ContextThemeWrapper(context, styleId);
	}

	/** Returns the themed context's primary text colour. */
	public static int getTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** Returns the themed context's secondary text colour, or the fallback when it has none. */
	public static int getInactiveColor(Context themed, int fallback) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
