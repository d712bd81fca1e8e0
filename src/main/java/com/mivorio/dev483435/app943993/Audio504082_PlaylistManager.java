/*
 * Runs playlist jobs (load from a file, expand with string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread, and reports each outcome through a local
 * broadcast. The last successful load or expand is kept in a static field that other classes read
 * and write through static accessors. Each step records its status both in a volatile field and in
 * private SharedPreferences, so other components can poll it with getStatus. A CANCEL intent is
 * handled at once on the main thread in onStartCommand, which flags the loader and expander that
 * the worker thread is checking.
 */
package com.mivorio.dev483435.app943993;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504082_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev483435.app943993.PlaylistManager.extra.STATUS";
	private static final String FILENAME_EXTRA = "com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PREFIX = "com.mivorio.dev483435.app943993.PlaylistManager.extra.";
	private static final String PLAYLIST_PREFS_FILE = "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLIS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic without overflow before the
	 * widening to long.
	 */
	private static final long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio504082_PlaylistManager() {
		super("Audio504082_PlaylistManager");
	}

	// Convenience method for starting a playlist load
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio504082_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLIS_EXTRA, (long) 0);  // 0: accept a saved playlist of any age
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the broadcast manager so we can use it to send notifications
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding that is still running
		if ((status != PlaylistStatus.SAVING) &&  // But don't cancel saving
			(loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the work so getStatus and isLoadingOrExpanding report
				// LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA,
						ONE_DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A cancel that arrives during the load is honoured here even if loading
					// produced a playlist; the result is dropped and an error broadcast goes out
					// instead.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								bcastIntent.putExtra(FILENAME_EXTRA, filename);
								bcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							// A null result without cancellation means loadPlaylist has already
							// set the reason (STALE, NOT_FOUND or ERROR_LOADING), which is passed
							// on in EXTRA_STATUS.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = oldPlaylist.id;
				// Each of the four resource ids must be supplied; a missing one reads as 0, which
				// getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename turns off saving, but a null one does not; in that case
				// savePlaylist sets ERROR_SAVING and broadcasts the error.
				boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				} else if (oldPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander takes over the old playlist's settings
							expander.alphabetize = oldPlaylist.alphabetize;
							expander.randomize = oldPlaylist.randomize;
							expander.filter = oldPlaylist.filter;
							expander.removeDuplicates = oldPlaylist.removeDuplicates;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// The new playlist is passed so the audio service can switch over to it.
						// This happens before the shared playlist is replaced below.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						// Store the new playlist
						if (newPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null current playlist or missing
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread, so the flags take effect during the current job rather than after the
				// queue drains.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Convenience method for getting the status
	// from the preferences in another class
	static PlaylistStatus getStatus(ContextWrapper base) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = base.getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// The stored string is always written by setStatus from name(), so valueOf maps it
			// back to the same constant.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		// Matches the start of the action and broadcast strings above, but not the extra keys,
		// which use a shorter prefix.
		return "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured against when the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a file stamped two days earlier,
					// age is 172,800,000, so the result is STALE and null is returned; a timestamp
					// in the future gives a negative age and is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					// A cancelled loader that has not failed leaves the status at LOADING and
					// returns null; onHandleIntent then sees the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The result is reported only by broadcast and status, never by a return value, so callers
	 * cannot tell success from failure directly.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Setting SAVING before replacing the loader keeps onDestroy from cancelling the save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(bcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so setStatus must be called before this to report
	 * the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Is the playlist in the process of being expanded?
	static boolean isExpanding(ContextWrapper base) {
		// Reads the persisted status, so it works from any component with a ContextWrapper, even
		// when no service instance is running.
		return (getStatus(base) == PlaylistStatus.EXPANDING);
	}

	// Is the playlist in the process of being loaded or expanded?
	static boolean isLoadingOrExpanding(ContextWrapper base) {
		// A job that ended without a final status, such as a cancelled load, can leave LOADING
		// stored, and this then keeps returning true.
		PlaylistStatus status = getStatus(base);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// Is the playlist in the process of being saved or expanded?
	static boolean isSavingOrExpanding(ContextWrapper base) {
		PlaylistStatus status = getStatus(base);
		// Same persisted status as isLoadingOrExpanding; SAVING covers both a standalone save and
		// a save after expanding.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
