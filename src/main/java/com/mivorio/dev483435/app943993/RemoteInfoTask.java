package com.mivorio.dev483435.app943993;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, from its cached copy when the audio cache holds one.
 */
final class RemoteInfoTask extends InfoLoadTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A cached copy is read from disk instead of over the network.
			String cached = getCachedFile(uris[0]);
			if (cached != null) {
				retriever.setDataSource(cached);
			}
			else {
				// A remote URI goes through the overload that takes request headers; none are
				// sent.
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e) {
			// The retriever throws on a file it cannot read or reach.
			return null;
		}
		finally {
			// Runs on both success and failure, so the retriever is always freed.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}

	/**
	 * The path of the cached copy of a remote file in the screens' cache ("audio_cache.dat"), or
	 * null when there is none on disk.
	 */
	static String getCachedFile(String uri) {
		AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
		if (map != null && map.isCached(uri)) {
			String path = map.getPath(uri);
			// An entry whose file has since been deleted counts as not cached, so the caller goes
			// remote.
			if (path != null && new File(path).isFile()) {
				return path;
			}
		}
		return null;
	}

	/**
	 * release declares IOException; it is logged, so cleanup in a finally block never replaces the
	 * result.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
