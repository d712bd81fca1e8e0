package com.mivorio.dev483435.app943993;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCacheApi {

	/**
	 * Told of every change of a cache entry, with the entry's URI key and its state then.
	 */
	interface StatusListener {
		/**
		 * Called on the thread that made the change, which is not necessarily the main thread.
		 */
		void onStatusChanged(String file, CacheItem.CacheState status);
	}
}
