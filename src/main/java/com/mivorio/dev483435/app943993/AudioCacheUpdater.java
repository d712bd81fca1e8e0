package com.mivorio.dev483435.app943993;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in a cache file that is not the current
 * one (AUDIO_CACHE_FILENAME), taking its map from AudioCacheService's registry or the file, and
 * saves that file. Broadcasts SAVED or ERROR with the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Same notification id as AudioCacheSaver.
		this.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(this.getString(R.string.audio_manager_notification_channel)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action does nothing and sends no broadcast.
		if(!"com.mivorio.dev483435.app943993.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}

		String name = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.PATH");
		String result = "SAVED";
		try {
			// The registered map is updated first, so its users see the change. Otherwise the file
			// is read, and a missing file starts an empty map. Any other load error gives ERROR.
			AudioCacheMap map = AudioCacheService.getCacheMap(name);
			if(map == null) {
				try {
					map = AudioCacheMap.load(this, name);
				}
				catch(FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}

			// Only the file's name is kept, so the file must sit in the cache directory for
			// getPath to find it. A different earlier file of the entry is deleted here.
			map.setFileName(key, new File(path).getName());
			map.setFlagged(key, true);
			// The status is set last, so a listener sees DOWNLOADED only after the name and flag
			// are in place.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, name);
		}
		catch(Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.mivorio.dev483435.app943993.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go back, so receivers can match each reply to its key and path.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
