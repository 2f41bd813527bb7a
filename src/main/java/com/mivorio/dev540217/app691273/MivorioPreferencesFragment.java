package com.mivorio.dev540217.app691273;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Overrides a() with an empty body.
	 */
	@Override
	public final void a() {
	}
}
