package com.mivorio.dev483435.app943993;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into a new map, puts it in AudioCacheService's registry under the file's name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
		String result = "LOADED";
		try {
			// The registry gets the map only when the whole file loaded. On any failure the
			// registry is left unchanged.
			AudioCacheService.putCacheMap(name, AudioCacheMap.load(this, name));
		}
		catch(FileNotFoundException e) {
			// A missing file is reported apart from other failures.
			result = "FILE_NOT_FOUND";
		}
		catch(Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}

		// The action ends in the result, so receivers register per outcome.
		Intent broadcast = new Intent("com.mivorio.dev483435.app943993.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev483435.app943993.extra.FILENAME", name);
		// Passed through from the request, false when the request had none.
		broadcast.putExtra("com.mivorio.dev483435.app943993.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev483435.app943993.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
