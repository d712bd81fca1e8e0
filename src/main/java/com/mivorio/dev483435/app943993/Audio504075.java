/*
 * Runs the screen for one fixed audio playlist. It builds or loads the track list, shows it in a
 * RecyclerView, and drives playback through a bound AudioService by sending it action intents and
 * the shared Playlist object. The playlist field is the hub: it comes from resource arrays or from
 * the Audio504075_PlaylistManager service, whose LOADED and EXPANDED broadcasts replace it; it is
 * handed to the service on connect and on play, and the list adapter reads it. onStart binds the
 * service and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so service updates reach the UI only between those two calls. Context menu
 * actions cover track info, setting a ringtone after permission steps, sharing, and cache
 * downloads through AudioCacheService. Shuffle and repeat choices live in shared preferences and
 * are read back wherever icons or menus are drawn.
 */
package com.mivorio.dev483435.app943993;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the list or the control bar ends up in a method
 * of this class.
 */
public class Audio504075 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means no app index chosen yet; onCreate replaces it with the default index, and the share
     * actions use it to name the app when no track text is available.
     */
    int appIndex = -1;

    /**
     * These request codes are passed to requestPermissions and come back in
     * onRequestPermissionsResult, and they are also the values kept in pendingRequestCode, so each
     * one stands for one sound type: ringtone, notification or alarm.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu constants are used as the group id of each menu item, while the item id carries
     * the list position; onContextItemSelected switches on the group id and reads the track index
     * from the item id.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_QUEUE = 12;
    private static final int CONTEXT_MENU_UNQUEUE = 13;
    /**
     * The protected GOTO and PLAY codes are handled in onContextItemSelected like the others; they
     * only act when the track at that position is the one the service is currently on, except
     * PLAY, which always starts the track.
     */
    protected static final int CONTEXT_MENU_GOTO_AND_PLAY = 14;
    protected static final int CONTEXT_MENU_PLAY = 15;
    protected static final int CONTEXT_MENU_GOTO_AND_PAUSE = 16;
    protected static final int CONTEXT_MENU_GOTO_AND_STOP = 17;
    protected static final int CONTEXT_MENU_GOTO_AND_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog and
     * refills it through onPrepareDialog each time it is shown, while removeDialog makes the next
     * showDialog build it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Name of the shared preferences file holding the shuffle and repeat modes, read through
     * getPrefs, unlike the scroll position and player state, which go to the activity's own
     * preferences.
     */
    protected static final String PROP_GLOBAL = "com.mivorio.dev483435.app943993.AudioActivity";
    /**
     * Keys in the activity preferences written by savePlaybackState; refreshPlaylistView only
     * reads PROP_LIST_INDEX back to restore the list scroll.
     */
    protected static final String PROP_LIST_INDEX = "listIndex";
    protected static final String PROP_STATE = "playerState";
    protected static final String PROP_CURRENT_TRACK = "currentTrack";

    private int toolbarColor;
    /**
     * Mirrors the text last put in the title view, even when the view is missing, so it can be
     * saved across rotation and compared with the no_track string to decide whether to overwrite
     * the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every player action checks it for
     * null, because clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; when null, the cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is saved under "GettingTrackInfo" so that after
     * rotation the restored progress dialog can start the lookup again in onPrepareDialog.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; it is kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoLoadTask infoTask;
    /**
     * Volatile because StreamInfoListener.onError writes it from the lookup task's callback while
     * the UI thread reads it; a stream whose URI equals this value skips the network lookup and
     * shows only its title.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track list comes from the playlist manager, loaded from a file or expanded
     * from resources, rather than being built directly; it decides whether onStop saves and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, the first track is played once the service
     * and playlist are both ready; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists
     * and is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until it is dismissed; it is saved so
     * that a rotated activity refills the restored dialog and skips the one-day cache age when
     * reloading.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi pendingCacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRequestCode and pendingTrack carry a ringtone request across the settings screen and
     * the permission dialog; -1 in either means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    private PlayerType playMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Color for the play controls and text until applyToolbarTheme replaces it with the toolbar
     * foreground color; tintColor starts the same and becomes the muted variant used for the mode
     * indicators.
     */
    private int playColor = -536870913;
    private int tintColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    private boolean canRingtone = false;
    private boolean canNotificationSound = false;
    private boolean canAlarmSound = false;
    private boolean canShare = false;
    private boolean canShareMenu = false;
    /**
     * Tracks which visibility the blinker shows next for the current-time label.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * The display rotation read at creation time.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once consumed by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Once connected, the activity either adopts the playlist the service already holds or hands
     * the service its own, then plays any requested track and syncs the control bar.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service; audioService can still come out null
            // from serviceRef, which is why the steps below check it again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A paused service on this playlist starts the time label blinking right away, so the
            // paused state is visible without waiting for a state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Both a local playlist and a live service are needed; with no local playlist yet, the
            // hand-over waits until the playlist manager's broadcast brings one.
            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();

                // An empty service playlist counts as none, so the local one replaces it.
                if (current != null && current.size() != 0)
                {
                    // The service already has a playlist; adopt it if it is ours
                    if (playlist.isSamePlaylist(current))
                    {
                        // Taking the service's instance means index and state changes the service
                        // makes show up in the list rows without copying them.
                        playlist = current;
                        // Playback of whatever starts next begins at position zero and is not
                        // resumed automatically.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                }
                else
                {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over pendingAutoPlay, which
                // would only start track 0; both flags are cleared so the autoplay happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // Plays the first track for a pending autoplay with no specific index.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons come from the saved preferences, not from the playlist, so they stay
            // correct even when no playlist is present.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference, so later calls still
            // reach the old object until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: on connect it points the service at the shared cache file
     * and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The same ServiceBinder type is used as for the audio service, so the cast relies on
            // the cache service returning that binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set before loadAndMerge, so the merged entries from
            // Audio504075_cache.dat land in audio_cache.dat.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio504075_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Losing the connection clears both the flag and any pending cache binding, so cached
            // lookups fall back to intents.
            cacheBound = false;
            pendingCacheBinding = null;
        }
    };

    // Toggles the current-time label to make it blink while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time label once per second; it reschedules itself only while the
     * service reports playing, so the loop ends on its own when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 from getCurrentPosition means the position is unknown, and the label then
                    // shows 0:00 instead of a formatted time.
                    int currentPosition = audioService.getCurrentPosition();

                    // For example a position of 75000 is shown by TimeFormatter and fills the bar
                    // to that value, given the max was set to the duration in refreshPlayerUi.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // postDelayed on the seek bar ties the next tick to that view's message queue,
                    // one second later.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text, e.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)".
     * Remote items get their URI appended after a space. With no title, the URI is used alone.
     * Returns an empty string when nothing was found, so the caller can fall back to the app name.
     */
    private String describeItem(final AudioItem selectedItem)
    {
        // Starts empty so that an item with no title and no URI yields the empty result.
        String listeningTo = "";

        if (selectedItem != null)
        {
            String title = selectedItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Builds the bracket only when at least one of artist, album or year is present;
                // for example album "B" and year "2001" with no artist gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The title is replaced by the bracketed form, so the URI appended below
                    // follows it.
                    String extra = title + " (";

                    if (hasArtist)
                    {
                        extra += artist;

                        if (hasAlbum)
                            extra += ", " + album;

                        if (hasYear)
                            extra += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        extra += album;

                        if (hasYear)
                            extra += ", " + year;
                    }
                    else if (hasYear)
                    {
                        extra += year;
                    }

                    extra += ")";
                    title = extra;
                }

                // Remote items append their URI after a space, for example "Song (A) " followed by
                // the item's URI; local items never show their URI here.
                if (selectedItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += selectedItem.uri;
                }

                listeningTo = title;
            }
            else
            {
                // With no title, the URI alone is used, and only when non-empty, so the result can
                // still be empty.
                String url = selectedItem.uri;

                if (url != null && url.length() > 0)
                    listeningTo = selectedItem.uri;
            }
        }

        // The text is wrapped in the listening_to format string only when something was found,
        // otherwise the empty string is returned unchanged.
        return listeningTo.length() == 0 ? "" : getString(R.string.listening_to, listeningTo);
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE, shows a rationale dialog if
     * the platform asks for one, otherwise requests the permission directly; if already granted it
     * sets the sound at once.
     */
    private void handleRingtonePermission(final int requestType, final int index)
    {
        // The request type and track are stored first because the permission result arrives later
        // in onRequestPermissionsResult, which reads pendingTrack.
        pendingRequestCode = requestType;
        pendingTrack = index;

        // When the permission is missing, the method returns before the switch; the sound is then
        // set from onRequestPermissionsResult if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale path asks for confirmation first; only the positive button goes on to
            // request the permission, and every other outcome clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestCode is used as the request code, so the result
                                // comes back under the same sound type that started the flow.
                                ActivityCompat.requestPermissions(Audio504075.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // Without a rationale, the permission is requested directly with requestType as the
            // code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }

        // Already granted: each request code maps to one RingtoneManager type; an unknown code
        // does nothing.
        switch (requestType)
        {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after the immediate case so a later settings result cannot repeat the request.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is younger than maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The action string, the file name and the manager class tie this request to the
        // broadcasts registered in onStart.
        Intent intent = new Intent("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.action.LOAD", null, this, Audio504075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", "Audio504075_playlist.json");
        // 0 is passed while track info is shown or restored, and one day otherwise.
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream; the stream status text is built only when real
     * info arrived, otherwise only title and description are shown.
     */
    private void setTrackInfo(AudioItem selectedItem, ShoutcastInfo info)
    {
        String shoutcast;

        // The check is by identity against ShoutcastInfo.empty(), so only that exact object counts
        // as no info.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String eol = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line: item "Station" with song
            // "Tune" gives "Station", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? selectedItem.title + eol + eol + info.getSongTitle() : selectedItem.title;

            // Status zero reads as offline, anything else as online; the listener counts, peak,
            // maximum and bitrate follow on separate lines.
            shoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // Without info, the item title stands alone and the stream section stays empty, so
            // onPrepareDialog hides it.
            trackInfoTitle = selectedItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Streams never fill artist, album or year, so those sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = selectedItem.description;
    }

    /**
     * Called by StreamInfoListener when a lookup finishes; it clears the task state at once and
     * does the dialog work through the handler, which was created with the activity and so runs it
     * on the activity's own thread.
     */
    void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo info)
    {
        // Clearing these first means a rotation after this point does not restart the lookup.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            // The progress dialog is removed before the info dialog is shown, so the two never
            // overlap.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(selectedItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Draws the shuffle indicator in playColor when shuffle is on and in the muted tintColor when
     * sequential.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder shuffle)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffle)
            {
                // Shuffle on only recolors the icon, leaving whatever drawable it already has.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a playback order to both the local playlist and the service's playlist, persists it,
     * updates the icon and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffle, String toastText)
    {
        if (playlist != null)
        {
            // Switching to shuffle reshuffles at once, so each toggle to shuffle gives a new
            // order.
            playlist.playbackOrder = shuffle;

            if (shuffle == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }

        // The service may hold a different playlist object than the local one, so it is updated
        // separately.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.playbackOrder = shuffle;

            if (shuffle == Playlist.PlaybackOrder.SHUFFLE)
            {
                // When the service's playlist has the same contents as the local one, it is not
                // shuffled a second time here.
                boolean samePlaylist = playlist != null && servicePlaylist.hasSameContents(playlist);

                if (!samePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);
        // The mode is saved by enum name under PLAYLIST_MODE in the PROP_GLOBAL preferences, which
        // getSavedShuffleMode reads back.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                final String PLAYLIST_MODE = "PLAYLIST_MODE";

                editor.putString(PLAYLIST_MODE, shuffle.name());
                // commit writes synchronously, so the saved mode is on disk before the next read
                // in onPrepareOptionsMenu or updateModeIcons.
                editor.commit();
            }
        }

        // Menu-driven changes pass null, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain repeat drawable, both in
     * playColor; OFF and any other value use the plain drawable in the muted tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors setShuffleMode: the service and the local playlist get the mode, the icon is
     * redrawn, and the mode is saved by name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service is told through setRepeatMode rather than by editing its playlist directly.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                final String REPEAT_MODE = "REPEAT_MODE";

                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * cancelling by back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        // The negative button sends BUTTON_NEGATIVE, which each listener here treats as abandoning
        // the pending request.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause; pause appears only when playback is on and the service
     * holds this screen's playlist, so a different playlist playing elsewhere still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A true argument is narrowed by isPlayingCurrentPlaylist; false always shows play.
        boolean showPause = playing;

        if (showPause)
            showPause = isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, a file name is given, and the file at the
     * service's cache path exists; an empty or null name gives false without touching the disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * False for a null URL and for the URL that last failed, so the stream lookup in
     * onPrepareDialog is skipped for that address.
     */
    private boolean isDifferentFromLast(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * First step of setting a sound on newer Android: explains why, then opens the system screen
     * where the user allows this app to write settings; the answer comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index)
    {
        pendingRequestCode = requestType;
        pendingTrack = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system page for this one package,
                        // named by the package URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev483435.app943993"));
                        // The pending type and track stay set while the settings screen is open,
                        // so onActivityResult can continue the flow.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it, so
     * reloading the list does not jump playback to another track.
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens; callers then rely on
        // onServiceConnected to hand over the playlist later.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();

            // A service without a playlist simply receives the new one.
            if (current != null)
            {
                Playlist.checkConsistency();

                // If the service already holds this exact object, the index is already right and
                // only the state is copied.
                if (!current.isSameObject(playlist))
                {
                    // A service playing a different playlist keeps it; the new list is not handed
                    // over.
                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only if the item at that index is the item
                    // the service is playing; otherwise the item is looked up in the new list.
                    int index = current.getCurrentIndex();

                    // For example, if the service plays an item that sits at position 5 in the new
                    // list, index becomes 5, first by item equality and then by URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            // The URI lookup catches items that are equal in address but not equal
                            // as objects after reloading.
                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copying the player state lets the list rows show the same playing or paused
                // marker after the swap.
                newPlaylist.playerState = audioService.getState();
            }

            // Playback of the next track starts from the beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast so quick messages replace each other instead of queueing; empty or null
     * text shows nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // The toast is created lazily with empty text and filled per message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A text color of -1 means none given; the foreground color of the toolbar theme is used. If
     * that theme attribute is absent, playColor keeps its previous value.
     */
    private void applyToolbarTheme(int textRgb)
    {
        int tint = textRgb;

        if (tint == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                tint = ThemeUtils.getForegroundColor(ThemeUtils.createThemeContext(this, themeResId));
                this.playColor = tint;
            }
        }
        else
        {
            this.playColor = tint;
        }

        // tintColor first equals playColor and keeps that value when no toolbar theme attribute
        // exists.
        this.tintColor = this.playColor;

        // Derive the secondary tint from the toolbar theme
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        // With a toolbar theme, tintColor becomes the theme's muted version of playColor, used for
        // the shuffle and repeat indicators.
        if (themeResId != 0)
            this.tintColor = ThemeUtils.getMutedColor(ThemeUtils.createThemeContext(this, themeResId), this.playColor);

        // The play, pause, previous and next buttons and the title and time labels all take
        // playColor.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);

        if (playIndicator != null)
            playIndicator.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);

        playIndicator = (ImageView) findViewById(R.id.pause);

        if (playIndicator != null)
            playIndicator.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(this.playColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(this.playColor);

        ImageView buttonIndicator = (ImageView) findViewById(R.id.prev);

        if (buttonIndicator != null)
            buttonIndicator.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);

        buttonIndicator = (ImageView) findViewById(R.id.next);

        if (buttonIndicator != null)
            buttonIndicator.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);

        buttonIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        // The mode indicators take tintColor here, while updateShuffleIcon and updateRepeatIcon
        // switch an active mode back to playColor.
        if (buttonIndicator != null)
            buttonIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        buttonIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (buttonIndicator != null)
            buttonIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(this.playColor);
    }

    /**
     * Last step of setting a sound: checks storage, the item and its type, then starts
     * SetRingtoneService with the item, folder and type; the service replies with RINGTONE_SET or
     * ERROR broadcasts to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        // Without mounted external storage nothing is attempted, and the toast names the sound
        // type through getTypeName.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(index))
                    selectedItem = playlist.getItem(index);

                if (selectedItem != null)
                {
                    // Live streams have no fixed file, so they cannot become a sound and are
                    // refused with a toast.
                    if (selectedItem.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone is refused on devices whose phone type is none; notification and
                    // alarm sounds are still allowed there.
                    if (!isCellular() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is passed with the item, so the service can find the track file
                    // inside the playlist's folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev483435.app943993.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev483435.app943993.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label once and caches it; later calls only set text.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Selects a track and tells the service to play it, binding first if needed; if the adapter
     * has no item at that index or the service is missing, only the playlist's current index
     * changes.
     */
    private void playTrack(int trackIndex)
    {
        // Setting the index first makes the list marker and the index sent below agree.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter rather than the playlist, so the adapter must already
        // exist; refreshPlaylistView creates it.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);

        // The service receives the whole playlist and the index, so next and previous work within
        // this list afterwards.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The action name comes from the service itself, and the track index rides in the
            // TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev483435.app943993.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next setTitleText look it up again.
            titleView = null;

            // If not yet bound, the same intent is used to bind and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // When already bound, the control bar is updated at once.
            refreshPlayerUi();
        }
    }

    /**
     * Looks up the current-time label once and reuses it; the blinker and the progress loop both
     * use this cached view.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name; any other type throws
     * IllegalArgumentException, and setRingtone only passes the three supported types.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is stored before the view lookup, so the value survives even when the title view
     * is missing.
     */
    private void setTitleText(String titleText)
    {
        this.statusText = titleText;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it; the
     * result arrives as PLAYLIST_EXPANDED and the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504075_PlaylistManager.class);
        // The builder carries only path, modes and id here; the manager fills the tracks from the
        // resource ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio504075/playlist_943993_483435_504075";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.playbackOrder = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        // The descriptor is passed through the manager's static current playlist, not through the
        // intent.
        Audio504075_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504075_track_files);
        playlistIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504075_track_titles);
        playlistIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504075_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504075_track_types);
        playlistIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", "Audio504075_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same file
        // loadPlaylist reads.
        playlistIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // If the menu is not built yet, the spinner is deferred through startProgressWhenReady.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll, and runs any pending
     * autoplay once a service is available.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        // The adapter is created once; later calls swap in the new playlist, so the list keeps its
        // layout manager and scroll.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504075));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll index comes from the activity's own preferences, written by
        // savePlaybackState, with 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt(PROP_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Autoplay needs both a playlist and a service; otherwise the flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // An autoplay starts only when the service is stopped, or paused on another
                // playlist, so it never interrupts this list's own playback.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);

                // The explicit track is dropped even when it was not played, so it never fires
                // later.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            else
            {
                // With nothing pending there is nothing to clear, so the method ends here.
                return;
            }

            // Reached after either autoplay branch, so the first-track autoplay happens at most
            // once.
            pendingAutoPlay = false;
        }
    }

    /**
     * All instances share this preferences file, so the shuffle and repeat choices carry over
     * between launches.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PROP_GLOBAL, Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, OFF when none was stored; the fallback chain through the
     * playlist and service is used only if the preferences are null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        final String REPEAT_MODE = "REPEAT_MODE";

        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            String mode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        // Order of fallbacks: local playlist, then service, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode for the playback order, defaulting to SEQUENTIAL; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode()
    {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getPrefs();
        final String PLAYLIST_MODE = "PLAYLIST_MODE";

        if (prefs != null)
        {
            String playMode = prefs.getString(PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
            mode = Playlist.PlaybackOrder.valueOf(playMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaybackOrder();
            }
            else
            {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list scroll and player position in the activity preferences; with no layout
     * manager nothing is written.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(PROP_LIST_INDEX, position);

                    if (playlist != null)
                    {
                        editor.putString(PROP_STATE, playlist.playerState.name());
                        // The current index is saved together with the state name, so both
                        // describe the same moment.
                        editor.putInt(PROP_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a local playlist exists, and the service's playlist is
     * the same playlist; most UI updates from the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no write-settings permission, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A null telephony service counts as cellular; only a phone type of none, as on devices
     * without a phone radio, returns false.
     */
    private boolean isCellular()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a progress view into the refresh menu item; without the item yet, it only notes the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        boolean waitForItem;

        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
            waitForItem = false;
        }
        else
        {
            waitForItem = true;
        }

        // Set after the branch: false once the spinner is shown, true when it must wait for the
        // menu.
        startProgressWhenReady = waitForItem;
    }

    /**
     * Also clears any deferred request, so a later menu rebuild does not restart the spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service; everything is reset
     * to "no track" unless the service is playing this screen's playlist.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Only a service on this playlist enables seeking.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // Before preparation the duration is unknown, so only the progress is reset.
                if (audioService.isPrepared())
                {
                    // The bar's max is the track duration, so its progress values are positions in
                    // the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing useful is shown yet, so a newer
                    // now-playing text from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-per-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    // An unprepared track shows an empty bar.
                    seekBar.setProgress(0);
                }

                // The listener is set on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // A user drag seeks only when the service plays this playlist; the
                                // label follows the drag either way.
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Clears the bar, buttons, times and title, and stops any blinking when another
                // playlist, or none, is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                // Redraws rows so no track in this list is still marked as playing.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the local playlist to the playlist file through the manager, which reads it from its
     * static current playlist; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.action.SAVE", null, this, Audio504075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", "Audio504075_playlist.json");
        // The playlist must be set before starting the service, since the intent carries only the
        // file name.
        Audio504075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blinker that toggles the current-time label while paused.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Only stops when the label exists, and makes it visible again because the blinker may have
     * left it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // Forces visibility, whichever phase the blinker stopped in.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved preferences, not the current playlist.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * A row tap plays that track; a negative position, as from a row no longer in the list, is
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        // The adapter can report negative positions for rows being removed.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu, each item with the action as group id and the position as item
     * id; the header uses the track title when the item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only for an existing item.
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the check in setRingtone;
            // each of these entries appears only when its flag is true.
            if (canRingtone && isCellular())
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (canNotificationSound)
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (canAlarmSound)
                contextMenu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (canShare)
                contextMenu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The title string used for analytics, also called after play actions.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio504075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names from the activity_000_classes array, used by the base class to find parent
     * screens.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()   { return true; }

    /**
     * Comes back from the write-settings screen; if permission is now granted, the pending request
     * continues with the storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            // The result code is not used; the permission is checked directly, since the settings
            // screen does not report a result.
            if (canWriteSettings())
            {
                // Both pending values must still be set, since a dialog cancel may have cleared
                // them.
                if ((pendingRequestCode != -1) && (pendingTrack != -1))
                    handleRingtonePermission(pendingRequestCode, pendingTrack);
            }
            else
            {
                // Refused: the pending request is dropped so nothing fires later.
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        int id;

        if (view != null)
            id = view.getId();
        else
            return;

        // Play hands the local playlist to the service and starts the track at the current index,
        // or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service always gets this screen's playlist here, taking over from whatever
                // it was playing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A playlist with no current track still sends its getCurrentIndex value.
                int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev483435.app943993.extra.TRACK_INDEX", currentTrackIndex);
                // PLAYER_TYPE 0 is sent, as in onStart and the download-and-play intent.
                intent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop only send actions; the UI changes when the STATE_CHANGED broadcast
            // arrives.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // With the service on this playlist, the service moves to the previous track;
            // otherwise only the local selection moves and the list is redrawn.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Moves only the local current index, nothing is played.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous: the service advances when it plays this list, otherwise the
            // local selection advances with reason MANUAL.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL marks a user step rather than the end of a track, which the playlist may
                // treat differently under its repeat mode.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two orders based on the saved mode, not on the playlist's field.
            if (getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the context menu: the group id selects the action and the item id is the track
     * position; actions needing the service or cache service fall back or do nothing when they are
     * missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        // An item id of -1 cannot be a track position, so such items go to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);

        int menuAction = item.getGroupId();
        // The position is used directly as the playlist index; getItem is expected to give null
        // for an invalid one, which each branch checks.
        final int index = id;

        // Track info is two-step: the item is stored and the progress dialog shown, and
        // onPrepareDialog then starts the lookup for pendingInfoItem.
        if (menuAction == CONTEXT_MENU_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(index);

                if (selectedItem != null)
                {
                    selectedItem.type.isLiveStream();
                    pendingInfoItem = selectedItem;
                    // showDialog calls onPrepareDialog each time, so reopening the progress dialog
                    // starts a new lookup.
                    showDialog(DIALOG_PROGRESS);
                }
            }

            return true;
        }

        if (menuAction == CONTEXT_MENU_RINGTONE)
        {
            if (canRingtone)
            {
                // On newer Android, write-settings permission comes first and storage permission
                // second; both paths keep the type and track in the pending fields.
                if (canWriteSettings())
                    handleRingtonePermission(PERMISSION_REQUEST_RINGTONE, index);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
            }

            return true;
        }

        if (menuAction == CONTEXT_MENU_NOTIFICATION)
        {
            if (canNotificationSound)
            {
                if (canWriteSettings())
                    handleRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
            }

            return true;
        }

        if (menuAction == CONTEXT_MENU_ALARM)
        {
            if (canAlarmSound)
            {
                if (canWriteSettings())
                    handleRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
            }

            return true;
        }

        // Sharing uses describeItem, falling back to a "listening to" line with the app name when
        // the item has no title or URI.
        if (menuAction == CONTEXT_MENU_SHARE)
        {
            if (canShare)
            {
                Intent shareIntent = null;

                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                    {
                        // describeItem returns an empty string when nothing was found, which
                        // triggers the app name fallback below.
                        String listeningTo = describeItem(selectedItem);

                        if (listeningTo.length() == 0)
                            listeningTo = getString(R.string.listening_to, AppIdentity.getAppName(this, appIndex));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                    startActivity(shareIntent);
            }

            return true;
        }

        switch (menuAction)
        {
            // Downloads the track to the cache and plays it when done, by giving the cache service
            // a PendingIntent that starts the play action.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist == null)
                    return true;

                AudioItem selectedItem = playlist.getItem(index);

                // Items that are missing, not downloadable, or live streams are ignored.
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
                    return true;

                // Each PendingIntent gets its own request code from IdGenerator, so a new request
                // does not reuse an earlier PendingIntent with an equal intent.
                int requestCode = IdGenerator.next();
                Playlist thePlaylist = playlist;
                String title = selectedItem.title;
                // The play intent names the track index, playlist id, manager prefix and title so
                // the service can find the right playlist when it fires later.
                Intent playIntent = new Intent("com.mivorio.dev483435.app943993.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev483435.app943993.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);

                if (thePlaylist != null)
                    playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYLIST_ID", thePlaylist.id);

                playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYLIST_MANAGER_PREFIX", Audio504075_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.mivorio.dev483435.app943993.extra.TITLE", title);

                // A second PendingIntent lets the service reload the playlist file first, in case
                // the activity is gone by the time the download ends.
                Intent reloadIntent = Audio504075_PlaylistManager.createLoadIntent(this, "Audio504075_playlist.json");
                playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                // Flags 0 create or reuse the PendingIntent as it is; a null result aborts with a
                // toast.
                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                // Without a PendingIntent there is nothing to fire after the download, so no
                // download is started.
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // Use the bound cache service directly, otherwise start it with a download request
                if (cacheService != null)
                {
                    cacheService.download(selectedItem.uri, false, true, pendingIntent);
                }
                else
                {
                    // Unbound fallback: the cache service is started with DOWNLOAD, AUTOPLAY true
                    // and the play PendingIntent in extras.
                    Intent downloadIntent = new Intent("com.mivorio.dev483435.app943993.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                }

                break;
            }

            // Queues a download without playing; the same item checks as download-and-play apply,
            // and the unbound fallback sends AUTOPLAY false.
            case CONTEXT_MENU_QUEUE:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Use the bound cache service directly, otherwise start it with a download request
                        if (cacheService != null)
                        {
                            // The bound path queues directly and returns, skipping the intent.
                            cacheService.queueDownload(selectedItem.uri);
                            return true;
                        }

                        // Unbound path: the cache service is started with a DOWNLOAD request and
                        // no autoplay.
                        Intent intent = new Intent("com.mivorio.dev483435.app943993.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                return true;
            }

            // Cancelling a queued download needs the bound cache service; without it nothing
            // happens.
            case CONTEXT_MENU_UNQUEUE:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }

                return true;
            }

            // Both codes play the chosen track through playTrack.
            case CONTEXT_MENU_GOTO_AND_PLAY:
            case CONTEXT_MENU_PLAY:
            {
                playTrack(index);
                break;
            }

            // Pause and stop act only when the service plays this playlist and that row is its
            // current track, so another row's menu never pauses the current track.
            case CONTEXT_MENU_GOTO_AND_PAUSE:
            {
                // The same service-and-current-row test guards the stop case below.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return true;
            }

            case CONTEXT_MENU_GOTO_AND_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;
            }

            // Resets playback progress: the current track seeks to 0 and its cached progress is
            // zeroed; any other track only has its cached progress zeroed, which needs the cache
            // service.
            case CONTEXT_MENU_GOTO_AND_RESET:
            {
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;

                    // For the current track the seek happens even without a cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);

                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        // For other tracks only the cache entry is reset.
                        cacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }

                    // The list is redrawn only when something changed, so rows can show the reset
                    // progress.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                return true;
            }

            // Deletes the cached file for the track, directly when bound or through a DELETE
            // intent otherwise.
            case CONTEXT_MENU_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                    {
                        // Use the bound cache service directly, otherwise start it with a delete request
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(selectedItem.uri);
                            return true;
                        }

                        // Unbound path: the cache service is started with a DELETE request for the
                        // item's URI.
                        Intent intent = new Intent("com.mivorio.dev483435.app943993.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }

                return true;
            }

            // Unknown groups go to the base class, which may own other context menus.
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Only reached by cases that break: download-and-play and play.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Sets up the screen: inflates the control bar, wires buttons, restores saved state, then
     * either builds the playlist at once or asks the manager to load it, unless the manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504075_activity_title);

        // The control bar lives in a ViewStub and is inflated here, before any control lookup.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID as the inflated id keeps the ids already defined in the music_controls layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            // A failed inflation hides the stub so no empty space remains.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        controlButton = (ImageButton) findViewById(R.id.next);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        // The layout must contain the recycler; the following calls assume it is found.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only an unset index is replaced, so a value set before onCreate is kept.
        if (appIndex == -1)
        {
            appIndex = AppIdentity.getDefaultAppIndex(this);
        }

        boolean restoringTrackInfo;

        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open track info dialog, or a lookup in progress, counts as restoring track info
            // and changes the max age used for loading.
            restoringTrackInfo = showingTrackInfo;
            // The last failed stream address survives rotation, so the restored lookup does not
            // retry it.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means the progress dialog was up; Android reshows it and
            // onPrepareDialog restarts the lookup.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title text is shown at once, before the service connects.
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // The launching intent may ask to autoplay a track through the "AutoPlayTrack" extra.
        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is off for every launch; only an explicit track can
        // autoplay.
        pendingAutoPlay = false;

        // If the manager is not already loading or expanding, a new request is made; otherwise its
        // pending broadcast delivers the playlist.
        if (!Audio504075_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists go through the manager, loading the saved file first; the
            // answer arrives as a broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504075_track_types, R.array.Audio504075_track_files);

            if (playlistExpandable)
            {
                // The refresh menu item is offered for expandable playlists only.
                needRefreshAction = true;
                // The max age is one day; 0 is passed while track info is showing or
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable: the playlist is built at once from the four resource arrays and
                // shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio504075/playlist_943993_483435_504075";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio504075_track_files,
                        R.array.Audio504075_track_titles,
                        R.array.Audio504075_track_descriptions,
                        R.array.Audio504075_track_types);
                tracksBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                tracksBuilder.playbackOrder = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.id = getClass().getName();
                // Modes come from preferences, and the class name is the playlist id used by
                // isSamePlaylist checks.
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A busy manager on a fresh start still needs the expandable flag; on a restore it
            // came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504075_track_types, R.array.Audio504075_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner, which the EXPANDED or ERROR broadcast
            // later hides.
            if (Audio504075_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The current rotation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no text color yet, so the toolbar theme's foreground color is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs; their contents are filled in onPrepareDialog, which runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so a later rotation does not
                        // restore the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            // An indeterminate progress dialog shown while track info is fetched.
            case DIALOG_PROGRESS:
            {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and drops the dialog, so the next
                        // request builds a fresh one; without a task the dialog simply closes.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return d;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu and removes items that do not apply: share unless canShareMenu,
     * refresh unless needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing allowed, the share item is forced into the action bar with its icon.
        if (canShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Without sharing, the item is removed from the menu.
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here because the spinner is set on that item; without a refresh
        // action it is nulled and the item removed.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now.
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class takes the inflater and the menu to finish building it.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels the lookup task so its listener does not show dialogs on a finished activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        // The unbind already happened in onStop; this only releases the reference.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items marked unhandled, including the shuffle items, are also
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Playlist.PlaybackOrder shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Refresh saves the scroll first, so refreshPlaylistView can restore it after the new
            // playlist arrives.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                handled = false;
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            // Shares what is playing: the service's now-playing text when prepared, plus the URI
            // for remote items; otherwise the playlist's current item; otherwise the app name.
            case R.id.share:
            {
                String listeningTo = "";

                // The service branch wins even when it plays another playlist, since it describes
                // what is audible.
                if (audioService != null && audioService.isPrepared())
                {
                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null &&
                            currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();

                    // For example now-playing text "Tune" on a remote item gives the "listening
                    // to" line followed by a space and the item's URI.
                    if (selectedItem != null && selectedItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";

                        listeningTo += selectedItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a prepared service, the current item of the local playlist is
                    // described.
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                // If neither gave text, the app name fills the line.
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppIdentity.getAppName(this, appIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle items change the mode but report unhandled, so the base class also receives
            // them.
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        // Unhandled items go to the base class, and its answer is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Saves the scroll and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // Cleared here and set again only when a configuration change retains the instance.
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or, for the progress dialog, starts
     * the lookup that produces those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections has a heading, a line and a text view; a section appears only
        // when its text is non-empty, otherwise all three are hidden.
        if (id == DIALOG_TRACK_INFO)
        {
            // Only filled while showingTrackInfo is true, so a stale dialog is not refilled after
            // dismissal.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty title shows the track_has_no_title string instead of a blank.
                    String titleText = trackInfoTitle;

                    if (titleText == null || titleText.length() == 0)
                        titleText = getString(R.string.track_has_no_title);

                    textView.setText(titleText);
                }

                // The artist section follows the same show-or-hide pattern as album, year, stream
                // status and description below.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Only the description section restores the scroll, since it is the part likely to
                // be long.
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // trackInfoScrollY was read at save time, so a rotation keeps the
                            // reading position.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // Picks the lookup by item type: stream status page for live streams, asset file for
            // bundled tracks, remote fetch for the rest.
            final AudioItem item = pendingInfoItem;

            if (item != null)
            {
                // Live streams use the HTML status lookup unless their URI failed last time, in
                // which case only title and description are shown.
                if (item.type.isLiveStream())
                {
                    // A new address starts HtmlInfoTask with the URI; StreamInfoListener then
                    // calls showTrackInfo or records the failed URL.
                    if (isDifferentFromLast(item.uri))
                    {
                        pendingInfoItem = item;
                        HtmlInfoTask task = new HtmlInfoTask(new StreamInfoListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // The known failed address gets title-only info through the handler without a
                    // network call.
                    handler.post(new TitleOnlyInfo(this, item));
                    return;
                }

                // File-based items share a FileInfoListener, which fills artist, album and year
                // from the result.
                pendingInfoItem = item;
                FileInfoListener listener = new FileInfoListener(this, item);

                // Bundled assets are opened through the asset manager, and the task gets the file
                // descriptor.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;

                    try
                    {
                        String uri = item.uri;
                        // While the playlist is still loading, as after a rotation, the manager's copy
                        // names the folder.
                        Playlist source = playlist != null ? playlist : Audio504075_PlaylistManager.getCurrentPlaylist();
                        String folder = source != null ? source.folder : null;
                        // For example folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd can throw IOException, as for a missing or compressed asset,
                        // which the catch handles.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex)
                    {
                        // If the asset cannot be opened, the dialog is dismissed and the failure
                        // told.
                        ex.printStackTrace();
                        // Clearing the task and item keeps a rotation from retrying the failed
                        // open.
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null)
                            handler.post(new TrackInfoFailed(this));

                        return;
                    }
                }

                // Other items are fetched by URI through RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, as when the dialog is restored with nothing to fetch, the
            // progress dialog is removed on the next handler turn.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                // Sequential checks the "off" item; any other order checks "on".
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                // ONE_TRACK and ALL_TRACKS map to their items; every other mode checks "off".
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step: a grant sets the sound for pendingTrack; a denial or
     * empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // The request code selects the sound type, matching the codes used in
        // handleRingtonePermission.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);

                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, also for codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * On return to an expandable screen, refreshes the ad and brings the playlist up to date based
     * on the manager's status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Non-expandable playlists were built from resources and need nothing here.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            // An EXPANDED status re-expands from resources; a SAVED status reloads the file if
            // younger than a day; other statuses do nothing.
            PlaylistStatus status = Audio504075_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause resets this flag, so it is true only between this call and the next pause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys: the pending lookup, failed URL, dialog
     * fields, spinner and refresh flags, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only during a lookup, so onCreate restarts that lookup after
        // rotation.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the dialog is up; otherwise the last stored value
        // is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The fields are saved even when empty, so onCreate restores exactly what was last shown.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service, registers the three local broadcast receivers, and refreshes the
     * controls; onStop undoes each of these.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is re-read on each start, so a changed preference applies on return.
        playMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a previous bind is pending or connected, so one connection
        // exists at a time.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action binds with auto-create, so the service exists even before anything
            // plays.
            Intent intent = new Intent("com.mivorio.dev483435.app943993.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if none exists, matching the single
        // unregister in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev483435.app943993.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev483435.app943993.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev483435.app943993.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev483435.app943993.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Ringtone results are received from SetRingtoneService for as long as the screen is
        // started.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app943993.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service connects, so the controls first show "no track" unless
        // audioService is still held.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist, cancels background work, unbinds and unregisters what onStart set up,
     * and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding, so requests do not overlap.
        if (playlistExpandable && !Audio504075_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A running sync task is cancelled so it stops between tracks.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding follows a pending bind as well as a connected one, matching the bindService
        // calls.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again on the next start.
        titleView = null;
        seekBar = null;
        // Removes any spinner and deferred spinner request, since the expansion result may arrive
        // while the screen is stopped.
        hideRefreshProgress();
    }

    /**
     * Receives the toolbar colors from the base class and applies them to the control bar.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb)
    {
        // -1 means no swatch color, so the control bar keeps its background.
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // The body text color goes to applyToolbarTheme, where -1 again means fall back to the
        // theme.
        applyToolbarTheme(bodyTextRgb);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results while the screen is started; both actions are accepted
     * without further UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev483435.app943993.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles playlist manager broadcasts: a loaded or expanded playlist replaces the local one
     * and is merged into the service; a missing file triggers expansion; errors may stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded file replaces the local playlist, which is saved back after the saved modes
            // are applied.
            if ("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist changes: true when the service had no
                // playlist or held the same playlist as the old local one.
                boolean reloaded = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Saved preferences override the modes stored in the file.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
                Playlist pl = Audio504075_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    // Applied before merging, so the service receives the right modes.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Merging keeps the service's current track in the new list before the view is
                    // refreshed.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writing back keeps the file in step with the applied modes.
                    savePlaylist();

                    // When the service was idle or on this list, it gets the new object so both
                    // sides share it.
                    if (reloaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this list makes the time label blink again after the
                    // refresh.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file, so the playlist is built from resources and saved, ending in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, without savePlaylist here; the expand request
                // already asked the manager to save.
                boolean reloaded = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
                Playlist pl = Audio504075_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Merging happens before the view refresh so the list marker shows the
                    // service's track.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (reloaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist stops here, whether or not a playlist came
                // back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev483435.app943993.Audio504075.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name; a missing extra is ignored.
                String statusText = intent.getStringExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error stops the spinner; load and save errors leave
                        // the UI as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the control bar; every broadcast is ignored unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The check runs first, so another screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev483435.app943993.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is null or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing shows pause and the now-playing text and resets the time, since
                    // the new track starts at zero.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Comparing with no_track keeps that placeholder text visible after a
                        // stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    }

                    // Playing runs a full refresh, which sets the duration and restarts the
                    // progress loop.
                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and starts the blinking time label; the progress loop ends
                    // by itself since the service is no longer playing.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev483435.app943993.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A position of 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev483435.app943993.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev483435.app943993.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now-playing text becomes the title; empty text becomes no_track.
                String text = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.NOW_PLAYING_TEXT");

                // A stopped service with a real title blanks the title, matching the Stopped case.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))))
                    text = "";

                setTitleText(text);
            }
            else if ("com.mivorio.dev483435.app943993.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev483435.app943993.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with files on disk and with what
     * the player is doing, returning whether any entry changed so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Audio504075 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // All reads go through the activity fields, so they need the activity's playlist and
            // cache service to be set.
            Playlist tracks = activity.playlist;
            boolean dirty = false;

            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            if (tracks != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoQueueEnabled();

                // With a service, player state is reconciled too; without one, only the disk
                // checks below run.
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, no item here can be the playing
                    // one.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When not playing this list, AudioItem.empty() is compared against, and the
                    // checks below also require playing, so no item matches.
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean same = item.isSameAs(playingItem);

                            // Only items the cache service already knows are checked.
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);

                                // A downloaded flag stays only while caching is enabled and the
                                // file exists; otherwise it is cleared.
                                if (cached.downloaded)
                                {
                                    // A flag on a missing file, or with caching turned off, is
                                    // cleared so the row stops showing it as cached.
                                    if (!(cachingEnabled && activity.cachedFileExists(cached.fileName)))
                                    {
                                        activity.cacheService.setFlagged(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag gets flagged when the
                                    // file exists, or falls back to NONE.
                                    if (cachingEnabled && activity.cachedFileExists(cached.fileName))
                                        activity.cacheService.setFlagged(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    dirty = true;
                                }

                                // The state read before any updates above decides the next step.
                                CacheItem.CacheState state = cached.state;

                                // With auto-queue on, queued entries are queued again if the item
                                // is still downloadable and not a live stream.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.queueDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !same))
                                {
                                    // An entry still marked playing or streaming that is not the
                                    // current track is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // Keep the current item's cache state in line with the player
                            if (playing && same)
                            {
                                // The current track's entry follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped player
                                // leaves it as is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // Paused is set only when the service reports paused.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flag and DOWNLOADED state are checked
                    // against the disk.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);

                                if (cached.downloaded)
                                {
                                    if (!(cachingEnabled && activity.cachedFileExists(cached.fileName)))
                                    {
                                        activity.cacheService.setFlagged(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.cachedFileExists(cached.fileName))
                                        activity.cacheService.setFlagged(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any entry changed.
            return new Boolean(dirty);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the list only when entries changed, the task was not cancelled, and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Boolean wasModified)
        {
            // A cancelled task skips the redraw even if it changed entries.
            if (!isCancelled() && wasModified && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Forwards stream info to the owning activity and records the address of certain failures.
     */
    static final class StreamInfoListener implements HtmlInfoTask.ItemListener
    {
        /**
         * The owner and item are fixed at creation, so a result always belongs to the item the
         * lookup started for.
         */
        final Audio504075 owner;
        final AudioItem item;

        StreamInfoListener(Audio504075 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onInfoReceived(ShoutcastInfo info)
        {
            // showTrackInfo posts the UI work to the owner's handler instead of doing it here.
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int errorCode)
        {
            // Only these two codes store the address; any other code is dropped.
            if (errorCode == HtmlInfoTask.ERROR_NO_STATUS_PAGE || errorCode == HtmlInfoTask.ERROR_NOT_STATUS_PAGE)
                owner.lastFailedUrl = url;
        }
    }

    /**
     * Fills the owner's track-info fields from a lookup result and then shows the track-info dialog
     * in place of the progress dialog.
     */
    static final class FileInfoListener implements TrackInfoListener
    {
        final Audio504075 owner;
        final AudioItem item;

        FileInfoListener(Audio504075 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog is removed first so the info dialog replaces it.
            owner.removeDialog(DIALOG_PROGRESS);
            owner.infoTask = null;
            owner.trackInfoTitle = item.title;

            // With a null result, artist, album and year are emptied, and onPrepareDialog hides
            // those sections.
            if (trackInfo != null)
            {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // A new dialog starts at the top rather than at an older scroll position.
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            // Clearing the pending item keeps a later rotation from restarting the finished
            // lookup.
            owner.pendingInfoItem = null;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows only the title and description for a stream whose address matched the last failed
     * lookup, without any network call.
     */
    static final class TitleOnlyInfo implements Runnable
    {
        final Audio504075 owner;
        final AudioItem item;

        TitleOnlyInfo(Audio504075 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // The progress dialog is removed first, so the two dialogs are never up together.
            owner.removeDialog(DIALOG_PROGRESS);
            owner.infoTask = null;
            owner.pendingInfoItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog and reports that track info could not be fetched.
     */
    static final class TrackInfoFailed implements Runnable
    {
        final Audio504075 owner;

        TrackInfoFailed(Audio504075 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // The toast follows the removal so the user sees why no info dialog appeared.
            owner.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
