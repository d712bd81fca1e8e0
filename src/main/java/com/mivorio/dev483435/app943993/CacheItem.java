package com.mivorio.dev483435.app943993;

/**
 * One entry of the audio cache: the file a URI is downloaded to, whether that file is in the cache,
 * the last cache or playback state and the saved playback position.
 */
public class CacheItem {

	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/** Relative to the cache directory; empty until a download is started. */
	public String fileName = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * A fresh item has state NONE, is not downloaded, has progress 0 and an empty file name.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Every field is a primitive, a String or an enum, so the copy shares nothing mutable with the
	 * original.
	 */
	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.fileName = this.fileName;
		item.downloaded = this.downloaded;
		item.state = this.state;
		item.progress = this.progress;
		return item;
	}
}
