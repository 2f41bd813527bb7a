package com.mivorio.dev540217.app691273;

/**
 * The session of the running app, created once and reached through {@link Holder#INSTANCE}.
 */
public final class AppSession {
	private AppSession() {
	}

	public static final class Holder {
		public static final AppSession INSTANCE = new AppSession();
	}
}
