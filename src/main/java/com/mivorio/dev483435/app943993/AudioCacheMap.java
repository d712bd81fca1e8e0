package com.mivorio.dev483435.app943993;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's table, URI key -> CacheItem, and the directory the downloaded files go to.
 * Setters create missing entries and tell statusListener of every change. Safe to use from any
 * thread. A cache file holds the table as one JSON object, keyed by URI.
 */
public class AudioCacheMap {

	/**
	 * One instance shared by all users, with no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/** Absolute; set by AudioCacheService once it has a Context. */
	static volatile String directory = "";

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The caller must hold the lock. Every setter goes through here, so setting any field creates
	 * the entry.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = this.items.get(key);
		if(item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}

		return item;
	}

	/**
	 * Callers run this after leaving the lock, so listener code never runs while the map is
	 * locked.
	 */
	private void changed(String key, CacheItem.CacheState state) {
		// The volatile field is read once, so a concurrent change between the check and the call
		// cannot cause a null call.
		AudioCacheApi.StatusListener listener = this.statusListener;
		if(listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		synchronized(this) {
			this.obtain(key).state = status;
		}

		this.changed(key, status);
	}

	/**
	 * Reports the entry's current state. The flag itself is not a state.
	 */
	public void setFlagged(String key, boolean downloaded) {
		CacheItem.CacheState state;
		synchronized(this) {
			CacheItem item = this.obtain(key);
			item.downloaded = downloaded;
			state = item.state;
		}

		this.changed(key, state);
	}

	/** The saved playback position, not download bytes. */
	public void setProgress(String key, int progress) {
		CacheItem.CacheState state;
		synchronized(this) {
			CacheItem item = this.obtain(key);
			item.progress = progress;
			state = item.state;
		}

		this.changed(key, state);
	}

	/** A file the entry named before is deleted, and the result told to deleteListener. */
	public void setFileName(String key, String fileName) {
		String oldName;
		CacheItem.CacheState state;
		synchronized(this) {
			CacheItem item = this.obtain(key);
			oldName = item.fileName;
			item.fileName = fileName;
			state = item.state;
		}

		this.changed(key, state);
		// Nothing is deleted when the name is unchanged or the old name is empty. A missing old
		// file is not reported to deleteListener.
		if(oldName.length() > 0 && !oldName.equals(fileName)) {
			File oldFile = new File(this.getDirectory(), oldName);
			DeleteListener listener = this.deleteListener;
			if(oldFile.exists()) {
				boolean deleted = oldFile.delete();
				if(listener != null) {
					listener.onDeleteResult(key, oldFile.getPath(), deleted);
				}
			}
		}
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = this.items.get(key);
		// An unknown key reads as NONE and does not create an entry.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean hasItem(String key) {
		return this.items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = this.items.get(key);
		return item != null && item.downloaded;
	}

	/** A copy, never null. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		// Callers get a copy, so changing it never changes the table.
		return item != null ? item.copy() : CacheItem.empty();
	}

	/** Empty when the entry has no file name. */
	public synchronized String getPath(String key) {
		CacheItem item = this.items.get(key);
		if(item == null || item.fileName.length() == 0) {
			return "";
		}

		return new File(this.getDirectory(), item.fileName).getPath();
	}

	public String getDirectory() {
		return AudioCacheMap.directory;
	}

	/** The URL's file name, numbered where a file or another entry already has it. */
	public synchronized String generateFileName(String key) {
		// For example, ".../show.mp3" gives "show.mp3", then "show-1.mp3", "show-2.mp3" while
		// those are taken. A leading dot, as in ".mp3", is not treated as an extension.
		String name = URLUtil.guessFileName(key, null, null);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		// The name is not reserved: two calls before setFileName can return the same name.
		for(int i = 1; this.isTaken(name); i++) {
			name = base + "-" + i + extension;
		}

		return name;
	}

	/**
	 * The caller must hold the lock, since this iterates items.
	 */
	private boolean isTaken(String fileName) {
		if(new File(this.getDirectory(), fileName).exists()) {
			return true;
		}

		for(CacheItem item : this.items.values()) {
			if(fileName.equals(item.fileName)) {
				return true;
			}
		}

		return false;
	}

	/** Copies the other map's entries into this one; on the same key the other's entry wins. */
	public void merge(AudioCacheMap other) {
		// Copies are taken under the other map's lock and put under this one's. The two locks are
		// never held together, so maps merging into each other cannot deadlock.
		Map<String, CacheItem> entries = new HashMap<>();
		synchronized(other) {
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				entries.put(entry.getKey(), entry.getValue().copy());
			}
		}

		synchronized(this) {
			// Keys found only in this map are kept.
			this.items.putAll(entries);
		}
	}

	/** Reads a cache file from the app's files folder. */
	static AudioCacheMap load(Context context, String name) throws IOException, JSONException {
		// All bytes are gathered before decoding, so a UTF-8 character split across two reads
		// still decodes whole.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A missing file throws FileNotFoundException, which callers tell apart from other errors.
		try(InputStream in = context.openFileInput(name)) {
			byte[] buffer = new byte[8192];
			for(int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
		}

		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// The map starts with no listeners; the caller sets them.
		AudioCacheMap map = new AudioCacheMap(null);
		for(Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// A missing field or an unknown state name throws, and the whole load fails. No
			// partial map is returned.
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.fileName = entry.getString("fileName");
			item.downloaded = entry.getBoolean("downloaded");
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.progress = entry.getInt("progress");
			map.items.put(key, item);
		}

		return map;
	}

	/** Writes this map whole to a cache file in the app's files folder. */
	void save(Context context, String name) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		// The JSON is built under the lock and written outside it, so file I/O does not block
		// setters.
		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("downloaded", item.downloaded).put("state", item.state.name()).put("progress", item.progress));
			}
		}

		// MODE_PRIVATE replaces the whole file.
		try(OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
