package com.mivorio.dev483435.app943993;

/**
 * The cache settings of this app: caching is on, and queued downloads are resumed.
 */
public final class CachePreferences {

	private CachePreferences() {
	}

	/**
	 * Both settings are fixed, and nothing in this class can turn either one off.
	 */
	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoQueueEnabled() {
		return true;
	}
}
