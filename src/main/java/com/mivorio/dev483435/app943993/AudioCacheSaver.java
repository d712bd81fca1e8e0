/*
 * Each save request is handled on IntentService's worker thread, one at a time. The FILENAME extra
 * is both the key into AudioCacheService's registry and the name of the file written.
 */
package com.mivorio.dev483435.app943993;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService's registry holds under a file name to that file and
 * broadcasts SAVED or ERROR with the name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Goes foreground once, on creation and before any intent is handled, with a notification
		// on the audio_cache channel.
		this.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(this.getString(R.string.audio_manager_notification_channel)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(name);
		String result = "SAVED";
		try {
			// A name with no registered map is thrown as an exception, so it ends in the same
			// ERROR broadcast as a failed write.
			if(map == null) {
				throw new IllegalArgumentException("No cache map for " + name);
			}

			map.save(this, name);
		}
		catch(Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}

		// The result word ends the action, so receivers filter on the SAVED or ERROR action and
		// use the name extra to match a reply to its request.
		Intent broadcast = new Intent("com.mivorio.dev483435.app943993.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev483435.app943993.extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
