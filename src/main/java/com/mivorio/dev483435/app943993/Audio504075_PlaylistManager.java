/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the last loaded or expanded playlist in a static field shared with callers. Each step
 * records a status through setStatus, which persists it to SharedPreferences, so the static status
 * checks can read progress without a service instance. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A CANCEL intent is intercepted in onStartCommand on the
 * main thread, where it marks the running loader or expander cancelled and stops the service.
 */
package com.mivorio.dev483435.app943993;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504075_PlaylistManager extends IntentService
{
	/**
	 * Shared by every caller in the process. It is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and never reset, so it also applies to any later load or expand
	 * handled by this same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it for the static readers.
	 */
	private volatile PlaylistStatus status;

    public Audio504075_PlaylistManager()
    {
    	super("Audio504075_PlaylistManager");

    	status = PlaylistStatus.UNKNOWN;
    }

   	static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.action.LOAD", null, context, Audio504075_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
    }

	private Playlist loadPlaylist(String filename, long maxAgeMsecs)
	{
		Playlist playlist = null;
		// The loader is stored in the field before loading so that a CANCEL arriving meanwhile can
		// mark it.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			PlaylistStatus errorStatus = null;
			try
			{
				long systemTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with the one-day default of 86,400,000 ms, a file stamped two days
					// earlier is STALE and the method returns null. When a limit is set, a
					// timestamp later than the start time, which gives a negative age, is also
					// rejected.
					long ageMsecs = systemTime - loader.timestamp;

					if (maxAgeMsecs <= 0 || (ageMsecs >= 0 && ageMsecs <= maxAgeMsecs))
					{
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// The audio service receives the playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					// A loader that reports cancelled and not failed sets no status here;
					// onHandleIntent then records CANCELLED_LOADING.
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of its superclass IOException so that a
				// missing file gets its own NOT_FOUND status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

   	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   	{
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf needs the stored text to be a constant name, and setStatus only ever writes
			// name() values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

    	return status;
   	}

    public static String getActionPrefix()
    {
    	return "com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
	    currentPlaylist = playlist;
    }

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean errorSaving = true;

		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			errorSaving = false;

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

						// Notify broadcast that we have saved the playlist
						Intent intent = new Intent();

						intent.setAction("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}

		if (errorSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus value)
	{
    	status = value;

    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before the handler
				// takes its next step.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Each caller sets the status just before calling, so the broadcast reports the reason for
		// the error.
		intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

   	static boolean isExpanding(ContextWrapper contextWrapper)
    {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

   	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

   	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();

		// The broadcast manager is created here because every broadcast is sent from
		// onHandleIntent, which runs only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// Cancel if necessary
		if (this.status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	@see android.app.IntentService#onHandleIntent(android.content.Intent)
	*/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME");

				// Defaults to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAgeMsecs = intent.getLongExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMsecs);

					// Any cancellation, whether from the service flag or from the loader's or
					// expander's own state, overrides the result and reports CANCELLED_LOADING.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Notify broadcast that we have loaded the playlist
								Intent broadcast = new Intent();

								broadcast.setAction("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcast.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// Notify broadcast that we were unable to load the playlist
							Intent broadcast = new Intent();

							// This is reached for STALE, NOT_FOUND and ERROR_LOADING, and the
							// status extra tells which one.
							broadcast.setAction("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
			}
			else if ("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// All four ids go to getStringArray, so each must name a string-array
					// resource; the default 0 is not a valid resource id.
					final int filesResId = intent.getIntExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME");

					// Example: an empty filename disables saving even if the flag is true. A null
					// filename keeps the flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = this.getResources();

							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Playback state is copied so the expanded playlist resumes at
									// the same index, order, position and repeat mode.
									expander.currentIndex = playlist.currentIndex;
									expander.playbackOrder = playlist.playbackOrder;
									expander.position = playlist.position;
									expander.repeatMode = playlist.repeatMode;

									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that arrives during expand() is detected here, after the fact, and
					// reported instead of any result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// The service is notified with the expanded playlist before
							// currentPlaylist is replaced by it.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								// Notify broadcast that we have expanded the playlist
								Intent broadcast = new Intent();

								broadcast.setAction("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = expandedPlaylist;

								broadcast.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

								broadcastManager.sendBroadcast(broadcast);
							}

							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else if (status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// This runs when no playlist has been loaded or expanded yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.action.SAVE".equals(action))
			{
				// currentPlaylist is saved as it is; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, so it reaches a load or expand
		// already running on the worker thread. The CANCEL intent is still queued afterwards, and
		// onHandleIntent ignores it.
		if (intent != null && "com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// After stopSelf, onDestroy again cancels any loader or expander still running or
			// pending.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
