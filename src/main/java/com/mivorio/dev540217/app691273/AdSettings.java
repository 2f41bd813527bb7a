package com.mivorio.dev540217.app691273;

/**
 * Stand-in for the ad network's settings, which are not rebuilt: only the placements the pages name.
 */
public final class AdSettings {
	private AdSettings() {
	}

	public enum AdPlacement {
		Content
	}
}
