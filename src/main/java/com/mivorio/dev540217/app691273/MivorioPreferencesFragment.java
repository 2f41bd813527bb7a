package com.mivorio.dev540217.app691273;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose onCreatePreferences is final and empty, so no preferences are inflated
 * and subclasses cannot add any through that method.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Overrides onCreatePreferences with an empty body.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
