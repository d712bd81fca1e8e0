package com.mivorio.dev483435.app943993;

/**
 * Receives a file's tags on the main thread; null when the file could not be read.
 */
interface TrackInfoListener {
	/**
	 * Called from onPostExecute. Null means the read failed, not that the tags are empty.
	 */
	void onTrackInfo(TrackInfo info);
}
