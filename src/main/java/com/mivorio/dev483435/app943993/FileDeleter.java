package com.mivorio.dev483435.app943993;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for(String path : paths) {
			File file = new File(path);
			// A file that is already missing counts as deleted. One failed delete does not stop
			// the rest, and an empty path list reports success.
			if(file.exists() && !file.delete()) {
				success = false;
			}
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// With a null callback the result is dropped.
		if(this.callback != null) {
			this.callback.onDeleted(success);
		}
	}
}
