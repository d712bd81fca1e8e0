package com.mivorio.dev483435.app943993;

/**
 * One status line of a stream server's 7.html page:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class ShoutcastInfo {
	/**
	 * Shared by every caller, so writing to its fields would change every "no data" result.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	/** Non-zero while the stream is up. */
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	/** In kbps. */
	int bitrate;
	/**
	 * Starts empty so getSongTitle never returns null.
	 */
	String songTitle = "";

	/**
	 * The shared "no data" instance; callers compare it by identity.
	 */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Never null; empty when the server names no song.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
