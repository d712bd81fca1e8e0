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

/**
 * An IntentService that loads, expands and saves playlists.
 */
public class Audio504085_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes this while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same reason as loader: it is written on the worker thread and cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives this service instance, which is destroyed once its queue is
     * empty. It lasts as long as the process does.
     */
    private static Playlist currentPlaylist;

    // Indicates the status of the playlist load, save, or expansion operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the intent service.
     **/
    public Audio504085_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio504085_PlaylistManager");
    }

    /**
     * Returns an intent that will trigger the loading of the specified playlist.
     * @param context            the app context
     * @param audioPlaylistFile  the name of the file that contains the playlist
     * @return  an intent to trigger the loading of the playlist
     */
    static Intent createLoadIntent(Context context, String audioPlaylistFile) {
        Intent intent = new Intent(context, Audio504085_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, audioPlaylistFile);
        // An age of 0 tells loadPlaylist to skip its staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the specified playlist file.
     * If the playlist does not exist or hasn't been loaded for the specified interval,
     * then null will be returned.
     * @param audioPlaylistFile  the name of the file that contains the playlist
     * @param maxAgeMillis       the number of milliseconds after which we should reload
     *   the playlist, even if it has already been loaded. If 0, this checking is skipped.
     * @return  the playlist that was loaded, if any
     */
    private Playlist loadPlaylist(String audioPlaylistFile, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, audioPlaylistFile);
                // A cancelled loader returns null without changing the status, so the caller
                // decides how to report it. A failed one reports ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // See if the playlist recently loaded (within the time limit)
                long elapsedTime = startTime - loader.timestamp;
                // A negative elapsed time means timestamp is later than the start time, for example
                // after the clock moved back. That case also counts as stale. With maxAgeMillis of
                // 0 the check is skipped and the cached playlist is always used.
                if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    // Playlist is now ready for use
                    setStatus(PlaylistStatus.FRESH);
                    // Notify audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Broadcasts an error that occurred while loading, saving, or expanding a playlist.
     * @param audioPlaylistFile  the name of the playlist file
     * @param playlistId         the id of the playlist that was expanded
     */
    private void broadcastError(String audioPlaylistFile, String playlistId) {
        // Broadcast that there was an issue loading the playlist
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell load, save and expand errors apart by the status name, since all of them
        // share one action.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // The file name and id are added only when known, so receivers must allow either extra to
        // be absent.
        if (audioPlaylistFile != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, audioPlaylistFile);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the persisted playlist status.
     * Since the playlist service can be killed when not in use,
     * the object members (like 'status') get reset.
     * So we persist the action with some shared prefs.
     * @param context  the app or activity context
     * @return  the playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sets the current status. Since the playlist service can be killed when not in use,
     * the object members (like audioPlaylist and status) get reset. So we persist the action
     * with some shared prefs.
     * @param status  the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Status is stored in shared prefs because the service can be destroyed between requests.
        // Callers read it back through getStatus without a running instance.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus reads the new value as soon as this
                // returns.
                edit.commit();
            }
        }
    }

    /**
     * Returns the prefix used to identify an action.
     * @return  the action prefix
     */
    public static String getActionPrefix() {
        // This matches the start of every ACTION_ and BROADCAST_ constant below, but not the
        // EXTRA_ keys, which lack the Audio504085 part.
        return "com.mivorio.dev483435.app943993." + "Audio504085.PlaylistManager.";
    }

    public static final String ACTION_LOAD = "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app943993.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app943993.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app943993.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app943993.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app943993.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app943993.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app943993.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev483435.app943993.PlaylistManager.extra.STATUS";

    /**
     * Sets the current playlist.
     * @param playlist  the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist.
     * @return  the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if a playlist is currently being expanded.
     * @param context  the app or activity context
     * @return  true if a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being loaded or expanded.
     * @param context  the app or activity context
     * @return  true if a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is currently being saved or expanded.
     * @param context  the app or activity context
     * @return  true if a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called when the playlist manager is created.
     **/
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they reach only receivers registered in
        // this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the playlist manager is destroyed.
     **/
    @Override
    public void onDestroy() {
        // Cancel any load that is currently running
        // (but not if we're in the middle of persisting the playlist to disk)
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any expansion that is currently running
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles each intent.
     * @param intent  the intent that initiated the playlist load/save/expand
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Load the specified playlist file (defaults to a maximum age of one day)
            final String audioPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent. createLoadIntent always sends 0,
            // which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null or empty file name skips loading and reports ERROR_LOADING.
            if (audioPlaylistFile != null && !"".equals(audioPlaylistFile)) {
                Playlist playlist = loadPlaylist(audioPlaylistFile, maxAgeMillis);

                // The expander is checked too, because it may still be set from an earlier
                // expansion handled by this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // If playlist was cancelled, then just broadcast our cancellation and return...
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(audioPlaylistFile, null);
                } else if (playlist != null) {
                    // Broadcast the loaded playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the loaded playlist as the current playlist
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, audioPlaylistFile);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast there was an issue loading the playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, audioPlaylistFile);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(audioPlaylistFile, null);
            }
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the current playlist and save the expanded playlist if so requested
            Playlist expandedPlaylist = null;
            // Expansion works on whatever load or earlier expansion last stored. With none, it
            // reports ERROR_EXPANDING.
            final Playlist audioPlaylist = getCurrentPlaylist();
            if (audioPlaylist == null) {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is taken before expansion so error broadcasts can name the playlist even if
            // expansion yields nothing.
            final String playlistId = audioPlaylist.id;
            // A missing resource id falls back to 0. getStringArray then throws
            // Resources.NotFoundException, so all four arrays must be supplied.
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String audioPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off. A null name still honours the extra, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveExpandedPlaylist =
                    "".equals(audioPlaylistFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                // Bail if we've been cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, audioPlaylist.id);
            } else if (audioPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(audioPlaylist.id, audioPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        expander.folder = audioPlaylist.folder;
                        expander.sourceFile = audioPlaylist.sourceFile;
                        expander.sourceUrl = audioPlaylist.sourceUrl;
                        expander.options = audioPlaylist.options;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during expand() takes priority over a built result, and
            // nothing is broadcast as expanded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify audio service
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast the expanded playlist
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the new expanded playlist
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveExpandedPlaylist) {
                        // TODO: Should we not save if cancelled?
                        savePlaylist(expandedPlaylist, audioPlaylistFile);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist audioPlaylist = getCurrentPlaylist();
            final String audioPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(audioPlaylist, audioPlaylistFile);
            return;
        }
        // Cancel intents are also queued here after onStartCommand has handled them, so nothing
        // more is done.
        if (ACTION_CANCEL.equals(action)) {
            // The main cancellation is handled in onStartCommand()
        }
    }

    /**
     * Saves a playlist to the specified file.
     * Must be called from the PlaylistManager's worker thread.
     * @param playlist            the playlist to be saved
     * @param playlistFileName    the playlist file name to be saved
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, or a null or empty file name, falls through to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist so that onStartCommand and onDestroy can see and
            // mark this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcaster.sendBroadcast(broadcastIntent);
                // The return skips the error path below, which is reached only by invalid input or
                // an IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Handles requests to start the playlist manager.
     * @param intent     the intent
     * @param flags      the start flags
     * @param startId    the start id
     * @return  the default result
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Attempt to cancel the operation
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still running.
                stopSelf();
            }
        }
        // This runs on the main thread as soon as the cancel intent arrives, while onHandleIntent
        // works through its queue one intent at a time on the worker thread. Setting the flags
        // here lets a running load or expansion see the cancellation without waiting its turn in
        // the queue.
        return super.onStartCommand(intent, flags, startId);
    }

}
