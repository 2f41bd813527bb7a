package com.mivorio.dev540217.app691273;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A screen that lists pages by their class names (simple names in the app's package) and opens
 * them. It is the top of the app: nothing lies above it.
 */
public abstract class DashboardActivity extends MivorioActivity {
	/** Returns the title a page shows, {@code <name>_activity_title}, or the name when it has none. */
	protected String getEntryTitle(String className) {
		int id = getResources().getIdentifier(className + "_activity_title", "string", getPackageName());
		return id != 0 ? getString(id) : className;
	}

	/**
	 * Opens a page: an activity by its intent; any other class, such as a store link, through its
	 * runIntent(Context).
	 */
	protected void openEntry(String className) {
		try {
			Class<?> entry = Class.forName(getPackageName() + "." + className);
			if (Activity.class.isAssignableFrom(entry)) {
				startActivity(new Intent(this, entry));
			} else {
				entry.getMethod("runIntent", Context.class).invoke(entry.getConstructor().newInstance(), this);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot open " + className, e);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}
}
