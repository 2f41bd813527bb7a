package com.mivorio.dev540217.app691273;

/**
 * The app-wide state, created once and reached through {@link Holder#INSTANCE}.
 */
public final class AppState {
	private AppState() {
	}

	public static final class Holder {
		public static final AppState INSTANCE = new AppState();
	}
}
