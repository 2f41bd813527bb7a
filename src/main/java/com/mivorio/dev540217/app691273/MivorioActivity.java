package com.mivorio.dev540217.app691273;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every page: sets the page's content view, shows the toolbar, leads up to the
 * dashboard and reports the page to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** Sets the content view. */
	protected abstract void setContentView();

	/** Reports whether we display a Toolbar. */
	protected abstract boolean isToolbarEnabled();

	/** Reports whether this page can be opened from a stack parent on the Toolbar. */
	protected abstract boolean isParentReachable();

	/** Reports whether this page shares one column of screen width with another on phones in landscape. */
	protected abstract boolean isDetailActivity();

	/** Returns the array of class names of our parent classes. */
	public abstract String[] getParentClassNamesArray();

	/** Reports whether we want to set the window background to customWindowColor. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (!isToolbarEnabled()) {
				toolbar.hide();
			} else if (isParentReachable()
					&& Arrays.asList(getParentClassNamesArray()).contains(getClass().getSimpleName())) {
				toolbar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.trackScreen(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
	}

	/**
	 * Called when the toolbar has a colour and/or swatch determined; -1 means none was found.
	 */
	protected void onToolbarSwatchReady(int color, int swatchTextColor) {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Ends a page's options menu once the page has inflated its own items. The flag is false on
	 * every page; the base adds no items of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ownItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up leads to the dashboard, the screen that lists this page.
			Intent up = getPackageManager().getLaunchIntentForPackage(getPackageName());
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Answers the pages' questions about the app's theme. */
	public static class ActivityHelper {
		/**
		 * Reports whether the activity's theme is of the given style (its {@code theme_style}),
		 * e.g. "material".
		 */
		public boolean isReachable(Activity activity, String style) {
			TypedValue value = new TypedValue();
			return activity.getTheme().resolveAttribute(R.attr.theme_style, value, true)
					&& style.equals(String.valueOf(value.string));
		}
	}
}
