package com.mivorio.dev483435.app943993;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is an empty string.
 */
final class TrackInfo {
	final String artist;
	final String album;
	/**
	 * Kept as raw tag text, not parsed as a number.
	 */
	final String year;

	/**
	 * Reads the tags from a retriever whose data source is already set.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		// An absent tag comes back as null and is stored as "".
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
