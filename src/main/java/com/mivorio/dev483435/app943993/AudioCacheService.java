/*
 * Keeps an in-memory map of downloaded audio items for one named cache file and hands the slow
 * work to helper services. Those are started by intent: a downloader, a loader, a saver and an
 * updater. The inner receivers registered in onCreate take their local broadcasts, apply the
 * results to cacheMap and resend them as AudioCache broadcasts. savingFile and loadingFile allow
 * one save and one load at a time per name, and pendingFile holds a load until a save ends.
 * queuedUrls and activeDownloads keep the service in the foreground while downloads run.
 * lastChangeTime against lastSaveTime decides whether a save is needed, and a static registry
 * keyed by file name holds maps between services.
 */
package com.mivorio.dev483435.app943993;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Null until onCreate runs; every broadcast from this service, including those made by the
	 * status listener, goes through it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Shared by all instances and created lazily by putCacheMap; a ConcurrentHashMap, so lookups
	 * from other threads see the latest put.
	 */
	private static Map<String, AudioCacheMap> sCacheMaps;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Raised only by download and lowered by the receivers, which clamp it at zero; reaching zero
	 * saves if needed and leaves the foreground.
	 */
	private int activeDownloads;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheApi.StatusListener listener;
	/**
	 * Name of the cache file cacheMap belongs to; the empty string means no file is set yet.
	 */
	private String currentFile;
	/**
	 * A file whose load waits for the running save; the saver receiver loads it once the save
	 * succeeds, is cancelled or fails, and loadFile clears it.
	 */
	private String pendingFile;
	/**
	 * Name of the save in flight, or empty when idle; startSaving refuses a second save of the
	 * same name while it is set.
	 */
	private String savingFile;
	/**
	 * Name of the load in flight, or empty when idle; loadFile refuses to start the same name
	 * twice, and loader results for other names are ignored.
	 */
	private String loadingFile;
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Time the current save started; copied into lastSaveTime only when that save reports SAVED.
	 */
	private long savingTime;
	/**
	 * URIs with a download in flight; receivers reset it to null when it empties, so isQueued
	 * checks for null first.
	 */
	private Set<String> queuedUrls;
	/**
	 * Attached to every map this service adopts, so delete results from any map reach the DELETED
	 * or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapListener;
	AudioCacheMap cacheMap;
	private AudioCacheApi.StatusListener cacheMapListener;

	/**
	 * Both listeners are built before the first map so it gets the delete listener at once; its
	 * status listener is attached only in onCreate.
	 */
	public AudioCacheService() {
		currentFile = "";
		pendingFile = "";
		mapListener = new AudioCacheMap.DeleteListener() {
			@Override
			public final void onDeleteResult(String fromUri, String toPath, boolean deleted) {
				// A successful delete is resent as DELETED; a failure becomes an ERROR broadcast
				// whose message names the path that stayed.
				if(deleted) {
					broadcastDeleted(fromUri, toPath);
					return;
				}

				broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] {toPath}));
			}
		};
		cacheMap = new AudioCacheMap(mapListener);
		cacheMapListener = new AudioCacheApi.StatusListener() {
			@Override
			public final void onStatusChanged(String file, CacheItem.CacheState status) {
				// Stamping the time here makes hasChanged true, so the next saveIfChanged writes
				// the file.
				AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
				AudioCacheService service = AudioCacheService.this;
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev483435.app943993.extra.STATUS", status.name());
				intent.putExtra("com.mivorio.dev483435.app943993.extra.FILE", file);
				service.broadcastManager.sendBroadcast(intent);
				// The optional listener gets the same event after the broadcast; with no listener
				// only the broadcast goes out.
				if(listener != null) {
					listener.onStatusChanged(file, status);
					return;
				}
			}
		};
	}

	/**
	 * An empty or null key is ignored, and a null map removes the entry. For example,
	 * putCacheMap("a", m) stores m, and putCacheMap("a", null) then removes it.
	 */
	public static void putCacheMap(String key, AudioCacheMap map) {
		if(key != null && key.length() > 0) {
			if(AudioCacheService.sCacheMaps == null) {
				AudioCacheService.sCacheMaps = new ConcurrentHashMap<>();
			}

			if(AudioCacheService.sCacheMaps == null) {
				return;
			}

			if(map != null) {
				AudioCacheService.sCacheMaps.put(key, map);
				return;
			}

			AudioCacheService.sCacheMaps.remove(key);
		}
	}

	/**
	 * Returns null for an empty or null key and before any map has been put.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if(key != null && key.length() > 0 && AudioCacheService.sCacheMaps != null) {
			return AudioCacheService.sCacheMaps.get(key);
		}

		return null;
	}

	/**
	 * Called when the last download ends and on destroy, so the file is rewritten only if a change
	 * happened after the last finished save.
	 */
	private void saveIfChanged() {
		if(this.hasChanged()) {
			this.startSaving(this.currentFile, this.cacheMap);
		}
	}

	// Remembers that a cache file is gone so it is not loaded for merging again
	private static void markNotFound(Context context, String name) {
		if(name != null && name.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + name, true);
					editor.apply();
				}
			}

			return;
		}
	}

	/**
	 * Skips an empty name, a null map, or a name already being saved. The map is registered under
	 * the name before the saver starts, since the intent carries only the file name. savingTime is
	 * stamped at the start and later becomes lastSaveTime.
	 */
	private void startSaving(String name, AudioCacheMap map) {
		if(name != null && name.length() > 0 && map != null && !name.equals(this.savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCacheMap(name, map);
			intent.putExtra("com.mivorio.dev483435.app943993.extra.FILENAME", name);
			this.savingFile = name;
			this.savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map for the name, a fresh empty map is created, registered and filled by
	 * a load from disk. Otherwise the registered map is adopted with this service's listeners
	 * rebound. In both cases currentFile becomes the name, so later downloads are tagged with it.
	 */
	private void switchToFile(String name, boolean mergeCurrent) {
		AudioCacheMap map = AudioCacheService.getCacheMap(name);
		if(map == null) {
			this.cacheMap = new AudioCacheMap(this.mapListener);
			this.cacheMap.statusListener = this.cacheMapListener;
			AudioCacheService.putCacheMap(name, this.cacheMap);
			this.loadFile(name);
		}
		else {
			map.deleteListener = this.mapListener;
			map.statusListener = this.cacheMapListener;
			// Merges only when a different map is in use, so a map is never merged into itself;
			// the map in use is dropped afterwards.
			if(mergeCurrent && (this.cacheMap != null) && (map != this.cacheMap)) {
				map.merge(this.cacheMap);
			}

			this.cacheMap = map;
		}

		this.currentFile = name;
	}

	// True when the cache changed after it was last saved
	private boolean hasChanged() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Built once and reused, so download start and progress updates change one notification. The
	 * "audio_cache" channel id matches the channel made in onCreate, and alert-once keeps progress
	 * updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	private void saveCache(String name) {
		this.startSaving(name, this.cacheMap);
	}

	/**
	 * ArraySet ignores duplicates, so marking a URI twice still leaves one entry for the receivers
	 * to remove.
	 */
	private void markQueued(String key) {
		if(this.queuedUrls == null) {
			this.queuedUrls = new ArraySet<>();
		}

		this.queuedUrls.add(key);
	}

	/**
	 * Carries an empty FILE extra and no message; used when a load, save or download fails without
	 * a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev483435.app943993.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Skips an empty name or a name already loading. loadingFile is set before the loader starts
	 * and cleared by the loader receiver on a plain LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
	 * result.
	 */
	final void loadFile(String name) {
		if(name != null && name.length() > 0 && !name.equals(this.loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev483435.app943993.extra.FILENAME", name);
			this.loadingFile = name;
			this.startService(intent);
			if(name.equals(this.pendingFile)) {
				this.pendingFile = "";
			}

			return;
		}
	}

	/**
	 * Like setStatus and setFlagged, it does nothing once onDestroy has cleared cacheMap.
	 */
	public final void setProgress(String fromUri, int progress) {
		if(this.cacheMap == null) {
			return;
		}

		this.cacheMap.setProgress(fromUri, progress);
	}

	public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if(this.cacheMap == null) {
			return;
		}

		this.cacheMap.setStatus(fromUri, status);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev483435.app943993.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	public final void setFlagged(String fromUri, boolean flagged) {
		if(this.cacheMap == null) {
			return;
		}

		this.cacheMap.setFlagged(fromUri, flagged);
	}

	/**
	 * Returns true when the URI is already queued, already cached with its file on disk, or a
	 * download was started. It returns false with no map, an empty URI, or caching turned off. A
	 * cached item whose file is gone falls through to a fresh download.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if(this.isQueued(fromUri)) {
			return true;
		}

		if(this.cacheMap == null) {
			return false;
		}

		if(fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if(!overwrite && this.cacheMap.isCached(fromUri)) {
			String toPath = this.cacheMap.getPath(fromUri);
			// For a cache hit the status is set to READY, ALREADY_IN_CACHE goes out, and autoplay
			// fires at once; a cancelled PendingIntent is ignored.
			if(new File(toPath).exists()) {
				this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				Intent cachedIntent = new Intent();
				cachedIntent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.ALREADY_IN_CACHE");
				cachedIntent.addCategory("android.intent.category.DEFAULT");
				cachedIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", fromUri);
				cachedIntent.putExtra("com.mivorio.dev483435.app943993.extra.TO_PATH", toPath);
				this.broadcastManager.sendBroadcast(cachedIntent);
				if(autoPlay && autoPlayIntent != null) {
					try {
						autoPlayIntent.send();
					}
					catch(PendingIntent.CanceledException e) {
					}
				}

				return true;
			}
		}

		// Checked after the cache hit, so files already on disk are still served while caching is
		// off.
		if(!CachePreferences.isCacheEnabled()) {
			return false;
		}

		// Counted only for a download that is started, as only its result brings the count down.
		Notification notification = this.getNotificationBuilder().setContentText("").build();
		++this.activeDownloads;
		// Uses the same notification id that PROGRESS updates later, so progress replaces this
		// notification.
		this.startForeground(R.id.audio_download_notification, notification);
		this.cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
		// Creates the cache directory if missing; the result is not checked.
		new File(this.cacheMap.getDirectory()).mkdirs();
		// The generated name is stored first so getPath below returns the target path for the
		// downloader.
		String fileName = this.cacheMap.generateFileName(fromUri);
		this.cacheMap.setFileName(fromUri, fileName);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.TO_PATH", this.cacheMap.getPath(fromUri));
		downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", autoPlay);
		// Tags the download with the cache file current now; the receiver compares it with
		// currentFile when the result arrives to see whether the file has changed since.
		downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUDIO_CACHE_FILENAME", this.currentFile);
		downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.TIMESTAMP", System.currentTimeMillis());
		if(autoPlayIntent != null) {
			downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY_INTENT", autoPlayIntent);
		}

		downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.OVERWRITE", false);
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.mivorio.dev483435.app943993.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		this.startService(downloadIntent);
		// Marked after the downloader starts; a second download call for this URI then returns
		// true without starting another.
		this.markQueued(fromUri);
		return true;
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev483435.app943993.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Skips files marked not found and the current file. The loader runs with MERGE_AND_DELETE,
	 * and its receiver then merges the map in use into the loaded one, deletes the file and marks
	 * it not found. The name must not be null because length is called on it.
	 */
	public final void loadAndMerge(String filename) {
		if(filename.length() > 0) {
			boolean notFound = false;
			if(filename.length() > 0) {
				SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			if(!notFound) {
				if(!filename.equals(this.currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev483435.app943993.extra.FILENAME", filename);
					intent.putExtra("com.mivorio.dev483435.app943993.extra.MERGE_AND_DELETE", true);
					this.startService(intent);
					return;
				}
			}
		}
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev483435.app943993.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev483435.app943993.extra.FILE", file);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * An empty name or the current name changes nothing. With no current file, the switch merges,
	 * so items gathered before any file was set move into the new one. Otherwise the old map is
	 * registered and saved under the old name, then the switch runs without merging.
	 */
	public final void setCurrentFile(String filename) {
		if(filename.length() > 0) {
			if(this.cacheMap != null) {
				if(filename.equals(this.currentFile)) {
					return;
				}

				if(this.currentFile == null || this.currentFile.length() <= 0) {
					this.switchToFile(filename, true);
					return;
				}

				AudioCacheService.putCacheMap(this.currentFile, this.cacheMap);
				this.saveCache(this.currentFile);
			}

			// Also reached when cacheMap is null, which switches without saving anything.
			this.switchToFile(filename, false);
		}
	}

	/**
	 * False for a null URI or when no download is queued.
	 */
	final boolean isQueued(String fromUri) {
		return this.queuedUrls != null && fromUri != null && this.queuedUrls.contains(fromUri);
	}

	public final boolean queueDownload(String fromUri) {
		return this.download(fromUri, false, false, null);
	}

	/**
	 * Acts only on items that are QUEUED or DOWNLOADING. The map is not changed here; the status
	 * moves to CANCELLED only when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromUri) {
		if(this.cacheMap == null) {
			return;
		}

		if(fromUri == null || fromUri.length() <= 0) {
			return;
		}

		CacheItem.CacheState status = this.cacheMap.getStatus(fromUri);
		if(status != CacheItem.CacheState.QUEUED) {
			if(status != CacheItem.CacheState.DOWNLOADING) {
				return;
			}
		}

		Intent intent = new Intent("com.mivorio.dev483435.app943993.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev483435.app943993.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mivorio.dev483435.app943993.extra.AUDIO_CACHE_FILENAME", this.currentFile);
		this.startService(intent);
	}

	/**
	 * Returns false with no map, an empty URI, caching off, or an item that is not cached, and
	 * true otherwise. An empty stored path returns true with nothing changed. A file missing from
	 * disk only resets the item, with no broadcast.
	 */
	public final boolean deleteCached(String fromUri) {
		if(this.cacheMap == null) {
			return false;
		}

		if(fromUri == null) {
			return false;
		}

		if(fromUri.length() <= 0) {
			return false;
		}

		if(CachePreferences.isCacheEnabled()) {
			if(this.cacheMap.isCached(fromUri)) {
				String path = this.cacheMap.getPath(fromUri);
				if((path == null) || (path.length() <= 0)) {
					return true;
				}

				if(new File(path).exists()) {
					// FileDeleter runs through execute, so this method returns true before the
					// delete is done. The callback clears the flag, sets READY and sends DELETED,
					// or sends an error naming the path.
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public final void onDeleted(boolean success) {
							if(success) {
								AudioCacheService.this.cacheMap.setFlagged(fromUri, false);
								AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
								AudioCacheService.this.broadcastDeleted(fromUri, path);
								return;
							}

							AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] {path}));
						}
					}).execute(new String[] {path});
					return true;
				}

				this.cacheMap.setFlagged(fromUri, false);
				this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				return true;
			}
		}

		return false;
	}

	/**
	 * With no map, returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getCacheItem(String fromUri) {
		CacheItem item = this.cacheMap != null ? this.cacheMap.getItem(fromUri) : CacheItem.empty();
		return item;
	}

	public final boolean hasItem(String fromUri) {
		return this.cacheMap != null && this.cacheMap.hasItem(fromUri);
	}

	public final boolean isCached(String fromUri) {
		return this.cacheMap != null && this.cacheMap.isCached(fromUri);
	}

	/**
	 * Resolves against the static directory that onCreate sets, so before onCreate the directory
	 * may not be set.
	 */
	public final String getCacheFilePath(String fileName) {
		return new File(AudioCacheMap.directory, fileName).getPath();
	}

	/**
	 * Returns the empty string when no map is loaded.
	 */
	public final String getCachedPath(String fromUri) {
		String path = this.cacheMap != null ? this.cacheMap.getPath(fromUri) : "";
		return path;
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev483435.app943993.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev483435.app943993.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.directory = new File(this.getFilesDir(), "audio").getPath();
		this.notificationManager = (NotificationManager)this.getSystemService("notification");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// Replaces the EMPTY map too, so status changes are never applied to that shared map.
		if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
			this.cacheMap = new AudioCacheMap(this.mapListener);
		}

		// The map made in the constructor has no status listener, so its changes would not be
		// broadcast without this.
		this.cacheMap.statusListener = this.cacheMapListener;
		if(this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev483435.app943993.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev483435.app943993.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev483435.app943993.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev483435.app943993.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.downloaderReceiver = new FileDownloaderReceiver();
			if(this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}

		if(this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev483435.app943993.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev483435.app943993.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if(this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				// A new service instance starts with no save and no load in flight.
				this.savingFile = "";
			}
		}

		if(this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev483435.app943993.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev483435.app943993.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev483435.app943993.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFile = "";
			}
		}

		if(this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev483435.app943993.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev483435.app943993.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if(this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if(this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if(this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFile = "";
		}

		if(this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}

		if(this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		this.saveIfChanged();
		if(this.cacheMap != null) {
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}

		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(!action.equals("com.mivorio.dev483435.app943993.AudioCache.action.START")) {
			if(action.equals("com.mivorio.dev483435.app943993.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
				if(((fileName == null) || (fileName.length() == 0)) && (this.currentFile != null)) {
					if(this.currentFile.length() > 0) {
						fileName = this.currentFile;
					}
				}

				boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev483435.app943993.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set, a change at 1000 and a last save at 1200 skip the
				// save; without the extra the save always starts.
				if(!onlyIfChanged || (this.hasChanged())) {
					this.saveCache(fileName);
				}
			}
			else if(action.equals("com.mivorio.dev483435.app943993.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
				if(((fileName == null) || (fileName.length() == 0)) && (this.currentFile != null)) {
					if(this.currentFile.length() > 0) {
						fileName = this.currentFile;
					}
				}

				this.loadFile(fileName);
			}
			else if(action.equals("com.mivorio.dev483435.app943993.AudioCache.action.SET_ITEM")) {
			}
			else if(action.equals("com.mivorio.dev483435.app943993.AudioCache.action.DOWNLOAD")) {
				this.download(intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev483435.app943993.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY_INTENT"));
			}
			else if(action.equals("com.mivorio.dev483435.app943993.AudioCache.action.DELETE")) {
				this.deleteCached(intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FROM_URI"));
			}
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	/**
	 * Handles results from the updater, which records a finished download in another cache file.
	 * SAVED fires autoplay, resends DOWNLOADED and releases the queue slot if this service queued
	 * the URI. CANCELLED and ERROR only release the slot and send nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev483435.app943993.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.KEY");
				if((fromUri != null) && (fromUri.length() > 0)) {
					String path = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.PATH");
					// Autoplay fires whether or not the URI was queued here.
					if(intent.getBooleanExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", false)) {
						PendingIntent pIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY_INTENT");
						if(pIntent != null) {
							try {
								pIntent.send();
							}
							catch(PendingIntent.CanceledException e) {
							}
						}
					}

					if(AudioCacheService.this.isQueued(fromUri)) {
						if(AudioCacheService.this.queuedUrls != null) {
							AudioCacheService.this.queuedUrls.remove(fromUri);
							if(AudioCacheService.this.queuedUrls.isEmpty()) {
								AudioCacheService.this.queuedUrls = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(fromUri, path);
						--AudioCacheService.this.activeDownloads;
						// Clamped at zero so extra results cannot push the count negative. When
						// the last download ends the map is saved if changed, and the foreground
						// notification is removed.
						if(AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}

						return;
					}

					AudioCacheService.this.broadcastDownloaded(fromUri, path);
				}

				return;
			}

			if("com.mivorio.dev483435.app943993.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.KEY");
				if((fromUri != null) && (fromUri.length() > 0)) {
					if(AudioCacheService.this.isQueued(fromUri)) {
						if(AudioCacheService.this.queuedUrls != null) {
							AudioCacheService.this.queuedUrls.remove(fromUri);
							if(AudioCacheService.this.queuedUrls.isEmpty()) {
								AudioCacheService.this.queuedUrls = null;
							}
						}

						--AudioCacheService.this.activeDownloads;
						if(AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}

				return;
			}

			if(!"com.mivorio.dev483435.app943993.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				return;
			}
			else {
				String fromUri = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.KEY");
				if((fromUri != null) && (fromUri.length() > 0)) {
					if(AudioCacheService.this.isQueued(fromUri)) {
						if(AudioCacheService.this.queuedUrls != null) {
							AudioCacheService.this.queuedUrls.remove(fromUri);
							if(AudioCacheService.this.queuedUrls.isEmpty()) {
								AudioCacheService.this.queuedUrls = null;
							}
						}

						--AudioCacheService.this.activeDownloads;
						if(AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}

					return;
				}

				return;
			}
		}
	}

	/**
	 * Handles downloader broadcasts. Each result is applied to the current map when it was tagged
	 * with the current file, or when the current map holds the URI. Outcomes for another file are
	 * also passed to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.AUDIO_CACHE_FILENAME");
			// False once the cache file has changed since the download started: a download tagged
			// "a" is not current after setCurrentFile("b").
			boolean inCurrentFile = (cacheFile != null) && cacheFile.equals(AudioCacheService.this.currentFile);

			if("com.mivorio.dev483435.app943993.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FROM_URI");
				// Sets DOWNLOADING, makes sure the URI is in queuedUrls and resends the event as
				// an AudioCache DOWNLOADING broadcast; the checks below do not match this action.
				if((fromUri != null) && (fromUri.length() > 0) && (inCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.TO_PATH");
					AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					AudioCacheService.this.markQueued(fromUri);
					AudioCacheService service = AudioCacheService.this;
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory("android.intent.category.DEFAULT");
					downloadingIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.mivorio.dev483435.app943993.extra.TO_PATH", toPath);
					service.broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if("com.mivorio.dev483435.app943993.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FROM_URI");
				if((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				if(inCurrentFile || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.TO_PATH");
					// A finished download is flagged and set to DOWNLOADED before DOWNLOADED goes
					// out.
					AudioCacheService.this.cacheMap.setFlagged(fromUri, true);
					AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					if(intent.getBooleanExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", false)) {
						PendingIntent pIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY_INTENT");
						if(pIntent != null) {
							try {
								pIntent.send();
							}
							catch(PendingIntent.CanceledException e) {
							}
						}
					}

					// Computed before the URI is removed below, since afterwards isQueued would
					// always be false.
					boolean wasQueued = inCurrentFile || AudioCacheService.this.isQueued(fromUri);

					if(AudioCacheService.this.queuedUrls != null) {
						AudioCacheService.this.queuedUrls.remove(fromUri);
						if(AudioCacheService.this.queuedUrls.isEmpty()) {
							AudioCacheService.this.queuedUrls = null;
						}
					}

					AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
					if(wasQueued) {
						--AudioCacheService.this.activeDownloads;
						if(AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}

				// For the current file the map already holds the result; otherwise it is also sent
				// on to the updater.
				if(inCurrentFile) {
					return;
				}

				// The download belongs to another cache file; let the updater record it there
				String toPath = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.TO_PATH");
				// The updater is skipped when the cache file, URI or path is empty.
				if((cacheFile == null) || (cacheFile.isEmpty()) || (fromUri.isEmpty()) || (toPath == null) || (toPath.isEmpty())) {
					return;
				}
				else {
					Intent updateIntent = new Intent("com.mivorio.dev483435.app943993.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
					if(intent != null) {
						// Copies the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
						// then adds KEY and PATH, the names AudioCacheUpdaterReceiver reads.
						updateIntent.putExtras(intent.getExtras());
					}

					updateIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUDIO_CACHE_FILENAME", cacheFile);
					updateIntent.putExtra("com.mivorio.dev483435.app943993.extra.KEY", fromUri);
					updateIntent.putExtra("com.mivorio.dev483435.app943993.extra.PATH", toPath);
					ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					return;
				}
			}

			// Progress changes only the notification, never the map. The file name is cut after
			// the last slash, falling back to a backslash: "/files/audio/x.mp3" shows as "x.mp3".
			if("com.mivorio.dev483435.app943993.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FROM_URI");
				if((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				if(!inCurrentFile && !AudioCacheService.this.cacheMap.hasItem(fromUri)) {
					return;
				}

				long progressBytes = intent.getLongExtra("com.mivorio.dev483435.app943993.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.mivorio.dev483435.app943993.extra.TOTAL_BYTES", 0L);
				String toPath = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.TO_PATH");
				String fileName = "";
				if(toPath != null) {
					int separator = toPath.lastIndexOf('/');
					if(separator < 0) {
						separator = toPath.lastIndexOf('\\');
					}

					fileName = toPath;
					if(separator >= 0) {
						fileName = toPath.substring(separator + 1);
					}
				}

				// The byte counts are cast to int for the progress bar, and notifying with the
				// foreground id replaces the notification that download posted.
				Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress(((int)totalBytes), ((int)progressBytes), false).build();
				AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}

			if("com.mivorio.dev483435.app943993.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FROM_URI");
				if((fromUri == null) || (fromUri.length() <= 0)) {
					return;
				}

				// A cancel for an unknown URI in another file is ignored; otherwise the status
				// becomes CANCELLED, and the slot is released only when the download is current or
				// queued.
				if(!inCurrentFile && !AudioCacheService.this.cacheMap.hasItem(fromUri)) {
					return;
				}

				AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				if(!inCurrentFile && !(AudioCacheService.this.isQueued(fromUri))) {
					return;
				}

				if(AudioCacheService.this.queuedUrls != null) {
					AudioCacheService.this.queuedUrls.remove(fromUri);
					if(AudioCacheService.this.queuedUrls.isEmpty()) {
						AudioCacheService.this.queuedUrls = null;
					}
				}

				--AudioCacheService.this.activeDownloads;
				if(AudioCacheService.this.activeDownloads <= 0) {
					AudioCacheService.this.activeDownloads = 0;
					AudioCacheService.this.saveIfChanged();
					AudioCacheService.this.stopForeground(true);
					return;
				}

				return;
			}

			if(!"com.mivorio.dev483435.app943993.FileDownloader.broadcast.ERROR".equals(action)) {
				return;
			}

			// Sets ERROR and sends the downloader's message if it has one, else the message-free
			// error; the queue slot is released under the same rule as for a cancel.
			String fromUri = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FROM_URI");
			if((fromUri == null) || (fromUri.length() <= 0)) {
				return;
			}

			if(!inCurrentFile && !AudioCacheService.this.cacheMap.hasItem(fromUri)) {
				return;
			}

			AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
			String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.ERROR_MESSAGE");
			if((errorMessage != null) && (errorMessage.length() > 0)) {
				AudioCacheService service = AudioCacheService.this;
				Intent errorIntent = new Intent();
				errorIntent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.ERROR");
				errorIntent.addCategory("android.intent.category.DEFAULT");
				errorIntent.putExtra("com.mivorio.dev483435.app943993.extra.ERROR_MESSAGE", errorMessage);
				errorIntent.putExtra("com.mivorio.dev483435.app943993.extra.FILE", fromUri);
				service.broadcastManager.sendBroadcast(errorIntent);
			}
			else {
				AudioCacheService.this.broadcastError();
			}

			if(!inCurrentFile && !(AudioCacheService.this.isQueued(fromUri))) {
				return;
			}

			if(AudioCacheService.this.queuedUrls != null) {
				AudioCacheService.this.queuedUrls.remove(fromUri);
				if(AudioCacheService.this.queuedUrls.isEmpty()) {
					AudioCacheService.this.queuedUrls = null;
				}
			}

			--AudioCacheService.this.activeDownloads;
			if(AudioCacheService.this.activeDownloads <= 0) {
				AudioCacheService.this.activeDownloads = 0;
				AudioCacheService.this.saveIfChanged();
				AudioCacheService.this.stopForeground(true);
			}
		}
	}

	/**
	 * Handles loader results. A plain LOADED for the current file adopts the registered map. A
	 * LOADED with MERGE_AND_DELETE folds an older file into the map in use. CANCELLED,
	 * FILE_NOT_FOUND and ERROR clear loadingFile and report, but only for the file being loaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev483435.app943993.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheFile = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
				if((cacheFile != null) && (cacheFile.length() > 0)) {
					if(intent.getBooleanExtra("com.mivorio.dev483435.app943993.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						// A merge load needs a file other than the current one with a map
						// registered under its name; otherwise nothing happens and no LOADED goes
						// out.
						if((cacheFile.length() > 0) && !(cacheFile.equals(AudioCacheService.this.currentFile))) {
							AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFile);
							if(cacheMap != null) {
								if(cacheMap != null) {
									cacheMap.deleteListener = AudioCacheService.this.mapListener;
									cacheMap.statusListener = AudioCacheService.this.cacheMapListener;
									// The map in use is merged into the loaded one, which becomes
									// cacheMap and is registered under the current file name.
									if(cacheMap != AudioCacheService.this.cacheMap && (AudioCacheService.this.cacheMap != null)) {
										cacheMap.merge(AudioCacheService.this.cacheMap);
									}

									AudioCacheService.this.cacheMap = cacheMap;
									AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
								}

								// getFileStreamPath resolves the name inside the app's files
								// directory; the delete runs in the background and its result is
								// ignored.
								File file = AudioCacheService.this.getFileStreamPath(cacheFile);
								String absolutePath = file.getAbsolutePath();
								if(file.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public final void onDeleted(boolean success) {
										}
									}).execute(new String[] {absolutePath});
								}

								// Marked not found and removed from the registry, so loadAndMerge
								// will not load this file again.
								AudioCacheService.markNotFound(AudioCacheService.this, cacheFile);
								if(cacheFile.length() > 0) {
									if(AudioCacheService.sCacheMaps != null) {
										AudioCacheService.sCacheMaps.remove(cacheFile);
									}
								}

								merged = true;
							}
						}

						if(!merged) {
							return;
						}

						// Stamping the time makes hasChanged true, so the merged contents are
						// saved later.
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(cacheFile);
					}
					else {
						if(!cacheFile.equals(AudioCacheService.this.currentFile)) {
							return;
						}

						// Adopts the map registered under the current file, merging the map in use
						// into it when the two differ.
						AudioCacheService.this.switchToFile(cacheFile, true);
						if(cacheFile.equals(AudioCacheService.this.pendingFile)) {
							AudioCacheService.this.pendingFile = "";
						}

						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(cacheFile);
						AudioCacheService.this.loadingFile = "";
					}
				}

				return;
			}

			// Only the file being loaded is reported as cancelled; results for other names are
			// ignored.
			if("com.mivorio.dev483435.app943993.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
				if((filename != null) && (filename.equals(AudioCacheService.this.loadingFile))) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFile = "";
				}

				return;
			}

			String filename;
			if("com.mivorio.dev483435.app943993.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
				// A missing file in a merge load is only marked not found so it is not tried
				// again, with no error broadcast.
				if(intent.getBooleanExtra("com.mivorio.dev483435.app943993.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					return;
				}

				if((filename != null) && (filename.equals(AudioCacheService.this.loadingFile))) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFile = "";
				}

				return;
			}

			if(!"com.mivorio.dev483435.app943993.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				return;
			}

			filename = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
			// Errors from merge loads are ignored, and loadingFile is left as it was.
			if(intent.getBooleanExtra("com.mivorio.dev483435.app943993.extra.MERGE_AND_DELETE", false)) {
				return;
			}

			if((filename == null) || !filename.equals(AudioCacheService.this.loadingFile)) {
				return;
			}

			AudioCacheService.this.broadcastError();
			AudioCacheService.this.loadingFile = "";
		}
	}

	/**
	 * Acts only on results for the file in savingFile. Every outcome clears savingFile and starts
	 * the pending load. Only SAVED moves lastSaveTime, so after a failed or cancelled save
	 * hasChanged stays true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev483435.app943993.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cacheFile = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
				// A save started at 1000 that finishes after a change at 1500 sets lastSaveTime to
				// 1000, so hasChanged stays true.
				if((cacheFile != null) && (cacheFile.equals(AudioCacheService.this.savingFile))) {
					// The save counts from its start, so changes made while it ran are saved next time.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
					AudioCacheService service = AudioCacheService.this;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev483435.app943993.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra("com.mivorio.dev483435.app943993.extra.FILENAME", cacheFile);
					service.broadcastManager.sendBroadcast(savedIntent);
					AudioCacheService.this.savingFile = "";
					if((AudioCacheService.this.pendingFile != null) && (AudioCacheService.this.pendingFile.length() > 0)) {
						// The pending load starts only after the save is done, so the saver and
						// the loader never handle that file at the same time.
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}

				return;
			}

			if("com.mivorio.dev483435.app943993.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
				if((filename != null) && (filename.equals(AudioCacheService.this.savingFile))) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFile = "";
					if((AudioCacheService.this.pendingFile != null) && (AudioCacheService.this.pendingFile.length() > 0)) {
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}

				return;
			}

			if(!"com.mivorio.dev483435.app943993.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				return;
			}

			String filename = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.FILENAME");
			if((filename != null) && (filename.equals(AudioCacheService.this.savingFile))) {
				AudioCacheService.this.broadcastError();
				AudioCacheService.this.savingFile = "";
				if((AudioCacheService.this.pendingFile != null) && (AudioCacheService.this.pendingFile.length() > 0)) {
					AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
					AudioCacheService.this.pendingFile = "";
				}
			}
		}
	}

}
