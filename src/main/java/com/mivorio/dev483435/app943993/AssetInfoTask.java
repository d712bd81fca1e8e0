package com.mivorio.dev483435.app943993;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as the descriptor that AssetManager.openFd returns.
 */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read. Any others are neither read nor closed.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e) {
			// The retriever throws on a file it cannot read.
			return null;
		}
		finally {
			// This runs on success and on failure alike. The descriptor is always closed here, so
			// the caller must not use it afterwards.
			RemoteInfoTask.release(retriever);
			try {
				file.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// info is null when the file could not be read, so listeners must accept null.
		listener.onTrackInfo(info);
	}
}
