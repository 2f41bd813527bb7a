package com.mivorio.dev540217.app691273;

/**
 * Stand-in for the analytics service, which is not rebuilt: it records and sends nothing.
 */
public final class Analytics {
	private Analytics() {
	}

	public static void trackScreen(String type, String title) {
	}
}
