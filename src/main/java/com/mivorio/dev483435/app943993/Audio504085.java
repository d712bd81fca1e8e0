/*
 * An Android activity shows a list of audio tracks, plays them through a bound AudioService, and
 * offers actions on each track: set it as a phone sound, share it, manage its cache copy, or view
 * its metadata. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio504085_PlaylistManager, whose results come back as local
 * broadcasts. Playback state flows back from the service through broadcasts and a one-second
 * polling runnable into the seek bar, time labels, title and play/pause buttons. onStart binds the
 * service and registers receivers, and onStop undoes both, so the two calls stay paired for each
 * visible period. Shuffle and repeat choices persist in shared preferences and are applied to both
 * the activity's playlist and the service's.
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
 * Acts as click listener for the transport buttons and as row-click and row-context-menu listener
 * for the playlist adapter, which receives this activity in refreshPlaylistView.
 */
public class Audio504085 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The -1 sentinel means unset; onCreate replaces it with AppIdentity's default index, which
     * share texts use to look up the app name.
     */
    int appIndex = -1;

    private static boolean isEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last real swatch background from onToolbarSwatchReady, which paints it behind the
     * music controls; a swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor;

    // Runtime permissions
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest, this remembers which track an outstanding permission
     * request is for; the action ids 1 (ringtone), 2 (notification) and 3 (alarm) double as
     * permission request codes, and -1 in both fields means nothing is pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Every receiver is registered with this local manager, so only broadcasts sent inside the
     * app's own process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Comes from the binder's serviceRef once playbackConnection connects; it stays null before
     * that and is cleared in onDestroy, so each use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set only by the connection callback; onServiceDisconnected clears it while leaving the
     * audioService reference in place.
     */
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time; onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBinding = false;

    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dropped together with the cache service connection, as the comment in cacheConnection
     * states.
     */
    private AudioCacheApi pendingCacheBinding;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * previous one instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Each flag gates both the context-menu entry in onCreateContextMenu and its handling in
     * onContextItemSelected; all of them start false.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Primary colour tints the play, pause, previous and next buttons, the title and the time
     * labels, and marks the active state of the shuffle and repeat icons; applyThemeColors
     * replaces this starting value.
     */
    private int primaryColor = -536870913;
    /**
     * Accent colour is the muted partner of primaryColor from applyThemeColors; it marks the
     * inactive shuffle and repeat icons.
     */
    private int accentColor = -536870913;
    private TextView titleView;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists yet; it is
     * saved across recreation and compared with the no_track placeholder to decide whether a title
     * may be overwritten.
     */
    private String statusText;
    /**
     * Visibility the blinker applies on its next tick; each tick flips it, so the label alternates
     * between shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * The runnable toggles the current-time label each time the Blinker fires; startBlinking runs
     * it on pause, and stopBlinking halts it and makes the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTime, so it can still be null if a tick
            // comes before any time has been shown.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * These label and button references are cached on first lookup; the lazy setters and
     * updatePlayButtons fill them in when they are null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's copy of the track list; when the service already holds the same playlist it
     * is replaced by the service's instance, so both share one current index.
     */
    private Playlist playlist;
    /**
     * Menu item whose action view becomes a progress spinner while the playlist is expanded; it is
     * null whenever the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request that arrived before the options menu existed; onCreateOptionsMenu
     * applies it once refreshItem is known. It is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the manager's expansion of the resource arrays, rather than
     * being built directly; this controls loading in onCreate, reloading in onRestart and saving
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayIndex and this flag hold a play request until both a playlist and a bound service
     * exist; whichever of onServiceConnected or refreshPlaylistView finds both first consumes the
     * request and resets it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 for none; for example
     * a value of 3 makes the first ready callback call playTrackAt(3) and then reset this field to
     * -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Display rotation as sampled at the end of onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings and the scroll offset are the model of the info dialog; they are saved
     * and restored with the instance state, so a shown dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is up; it is parcelled into the
     * instance state so the fetch can restart after recreation, and cleared when the fetch ends.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoLoadTask infoTask;
    /**
     * Address of a stream whose status page failed in one of the two ways StreamInfoListener
     * records; isNewUrl rejects it, so a later request shows title-only info without querying the
     * stream again.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog should be showing; its OK button and cancel clear it, so a
     * dismissed dialog is not refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper,
     * the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second to keep the seek bar and current-time label in step while
     * audio plays; refreshPlayerUi starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // The service reports -1 when it has no position, and the label then falls back to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The runnable reposts itself only while audio is playing, so the loop ends by
                // itself after a pause or stop and must be restarted by refreshPlayerUi.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Completes the bind started by onStart or playTrackAt: it stores the service, reconciles the
     * service's playlist with the activity's, and serves any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a serviceRef to the running service; the cast requires that the
            // bound service returns a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn first, so the seek bar and buttons reflect the service's
            // state as soon as it is known.
            refreshPlayerUi();
            // A paused playlist of ours starts the blinking time label, as the Paused broadcast
            // would if it arrived now.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Reconciling the playlists: an empty service receives ours, and a service already
            // holding the same playlist lends us its instance; a service busy with some other
            // non-empty playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object means the index and player state the service
                    // changes are what the list shows, so the adapter is rebound to it.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A pending auto-play is served here only when the playlist already existed before
                // the service connected; otherwise refreshPlaylistView serves it once the playlist
                // arrives.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved preferences, not the service, because shuffle and repeat
            // choices are stored there.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache service's working file and merges in the entries saved under
     * this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio504085_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The pending binding depends on the cache service and is dropped with it.
            cacheBound = false;
            pendingCacheBinding = null;
        }
    };

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then either starts a
     * manager load (expandable playlist) or builds the playlist directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504085_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The ViewStub is replaced by the music_controls layout; setting the inflated id to NO_ID
        // lets the inflated root keep the id it has in its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            // If inflation gave no view, the stub is hidden so it takes no space.
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons swaps their visibility;
        // the other buttons only need a click listener, and each lookup is null-checked because a
        // layout may leave a control out.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shufButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shufButton != null) shufButton.setOnClickListener(this);
        ImageButton repButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repButton != null) repButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Changes to the list's contents never change the RecyclerView's own size, which lets it
        // skip a full layout pass when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Left unchanged if a subclass or earlier call already set an index.
        if (appIndex == -1) appIndex = AppIdentity.getDefaultAppIndex(this);
        boolean restoredShowingTrackInfo = false;
        // The keys match those written in onSaveInstanceState, so a recreated activity (for
        // example after rotation) regains its dialog, title and refresh state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True if the info dialog was showing or a fetch was in flight; either case forces a
            // fresh playlist load below.
            restoredShowingTrackInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last shown title back into the title view.
            if (statusText != null) setTrackTitle(statusText);

            // The refresh-spinner and menu flags are restored here; the branch below recomputes
            // needRefresh and playlistExpandable when the manager is idle.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack gives a track index to start once playlist and service are ready; -1
            // when absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the explicit index from the intent can trigger auto-play in this instance.
        autoPlayPending = false;

        // When the manager is idle the playlist is obtained now; when it is still loading or
        // expanding, for example after a rotation, its result broadcast will deliver the playlist
        // instead.
        if (!Audio504085_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504085_track_types, R.array.Audio504085_track_files);
            // Expandable playlists go through the manager: a LOAD reply of PLAYLIST_LOADED adopts
            // the saved file, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
            if (playlistExpandable) {
                // Keeps the refresh item in the menu; the normal maximum age passed below is
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                needRefresh = true;
                // The maximum age is 0 when track info was showing before recreation, so the saved
                // playlist file is not reused in that case.
                loadPlaylist(showingTrackInfo || restoredShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built at once from the four parallel resource
                // arrays, carrying the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio504085/playlist_943993_483435_504085";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio504085_track_files,
                        R.array.Audio504085_track_titles, R.array.Audio504085_track_descriptions,
                        R.array.Audio504085_track_types);
                // The playlist id set below is the activity's class name, the same id
                // expandPlaylist uses, and case 11 passes it to the service as PLAYLIST_ID.
                trackBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                trackBuilder.playbackOrder = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                // Attaches the adapter immediately, because no manager broadcast will arrive for
                // this playlist.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here; after
            // recreation the restored values already hold them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504085_track_types, R.array.Audio504085_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the spinner now, or marks it pending until the menu
            // exists.
            if (Audio504085_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        // The cast assumes WINDOW_SERVICE returns a WindowManager, which the platform provides.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch has arrived yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Supplies audio_main as the layout the base activity installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504085_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs a ringtone, notification or alarm action once WRITE_EXTERNAL_STORAGE is held; otherwise
     * it asks for the permission and lets onRequestPermissionsResult finish the job. For example,
     * actionId 2 with the permission granted calls setAsRingtone(track, TYPE_NOTIFICATION) at once
     * and clears the pending state.
     */
    private void ensureStoragePermission(final int actionId, final int trackId) {
        // Remember actionid and track
        pendingPermissionRequest = actionId;
        pendingPermissionTrack = trackId;

        // Check if the app has permission to write to external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Android may ask for an explanation first; then a confirm dialog appears, and only its OK
        // button issues the request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // ask user to grant permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending action id, which is how
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio504085.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so a later result cannot apply to a stale track.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog with back or an outside tap counts as
                                // declining.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
            }
        } else {
            // Permission available
            switch (actionId) {
                // Ids other than 1 to 3 set nothing but still clear the pending state below.
                case 1:
                    setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear pending state
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the action ids from ensureStoragePermission; the track comes from
     * pendingPermissionTrack, stored before the request was made. An empty grant array, as for a
     * cancelled request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes not used by this activity go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear pending state
        pendingPermissionRequest = -1;
        // The pending state is cleared after every result, including codes handled by the base
        // class.
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to allow changing system settings, which a sound change requires on API 23 and
     * later; OK opens the system screen, and onActivityResult resumes with the storage step using
     * the remembered action and track.
     */
    private void requestWriteSettingsPermission(final int actionId, final int trackId) {
        // Remember actionid and track
        pendingPermissionRequest = actionId;
        pendingPermissionTrack = trackId;

        // ask user to grant permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system's manage-write-settings screen must be opened by the
                                // user; a runtime permission dialog cannot grant this permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev483435.app943993"));
                                // Request code 50 is the value onActivityResult checks for when
                                // the user returns.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Treats a device as phone-capable unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as capable. Ringtone entries and actions depend on this result.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * After the settings screen (code 50): if the permission is now held and both pending values
     * are set, the storage step runs next; otherwise the request is abandoned. Every result still
     * reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // The result code is ignored, because the settings screen is checked directly instead.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                // Clear request state
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Means the service currently holds this activity's playlist, not that audio is audible; a
     * paused or stopped service still counts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's item id carries the row position and its group id carries the action, so
     * onContextItemSelected can decode both without extra state. Group 6 is track info, 1
     * ringtone, 2 notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item could be fetched.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Our context menu title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add file options
            if (ringtoneAllowed && hasTelephony()) {
                // A ringtone is offered only on devices with telephony, matching the check
                // setAsRingtone repeats.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row position. Groups 11 to 19
     * cover download-and-play, queueing, cancel, play, pause, stop, clearing the saved position
     * and deleting the cached file. Cases that break instead of returning reach the common return
     * true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id doubles as the playlist position set in onCreateContextMenu.
        int position = item.getItemId();
        // Items without an id (-1) do not carry a position, so the base class handles them.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info: storing the item and opening progress dialog 3 starts the fetch, since
            // onPrepareDialog(3) launches the matching task.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Sound actions take two steps: the write-settings permission first (via the settings
            // screen when missing), then storage permission, then setAsRingtone.
            case 1:
                if (ringtoneAllowed) {
                    // Set ringtone
                    if (canWriteSettings()) {
                        // The action id given here becomes the permission request code and the
                        // selector in setAsRingtone.
                        ensureStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    // Set notification sound
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    // Set alarm sound
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares a text description of the row's track, or an error toast when the item or
            // playlist is missing.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getShareText(audioItem);
                            // An empty track text falls back to "listening to <app name>".
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppIdentity.getAppName(this, appIndex)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download then play: the cache service downloads the file and then fires the wrapped
            // PLAY intent, so playback starts from the local copy.
            case 11:
                // Download and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items not marked downloadable are skipped, because they
                    // have no file to download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones; Android reuses a PendingIntent when the request code and intent
                        // match.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The PLAY intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix and the title, which are what the service
                        // needs to start this track.
                        Intent playIntent = new Intent("com.mivorio.dev483435.app943993.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev483435.app943993.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio504085_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev483435.app943993.extra.TITLE", title);
                        // A nested PendingIntent that reloads the saved playlist file travels
                        // along, so the service can get the playlist back through the manager.
                        Intent loadIntent = Audio504085_PlaylistManager.createLoadIntent(this, "Audio504085_playlist.json");
                        playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The PLAY intent is wrapped as a PendingIntent so the cache service can
                        // fire it later, after the download finishes.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set starts the service with the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev483435.app943993.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheIntent);
                            }
                        } else {
                            // Display message
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // After the error toast the request is finished.
                            return true;
                        }
                        break;
                    }
                }
                return true;
            // Queues a download with no playback afterwards, through the bound cache service or
            // else through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev483435.app943993.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one the request is ignored.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Cases 14 and 15 both play the row's track.
            case 14:
            case 15:
                playTrackAt(position);
                break;
            // Pause acts only when the service holds this playlist and the row is its current
            // track, so pausing another row or another playlist does nothing.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // The start position is reset and auto-resume turned off before the pause
                    // action is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            // Stop follows the same rule as pause: only the current track of this playlist in the
            // service can be stopped.
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Clears a track's saved position: the current track also seeks to 0, while any other
            // row only has its cached progress reset.
            case 18:
                // Clear track position
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    // Without a bound cache service, only the current track can be cleared,
                    // through the seek.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        cleared = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        cleared = true;
                    }
                    // The rows are redrawn so the reset progress shows.
                    if (cleared) {
                        // refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, through the bound service or else through a DELETE intent.
            case 19:
                // Delete from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev483435.app943993.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", audioItem.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Dispatches the transport controls by view id: play, pause and stop go to the service as
     * intents, previous and next move through the service or the local list, and the shuffle and
     * repeat icons cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and asks it to start at the playlist's current
            // index (0 when there is no playlist).
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev483435.app943993.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves itself; otherwise only the local
                // selection moves and the list is redrawn, and no audio starts.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Next is marked as a manual advance; previous takes no reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-state toggle based on the saved preference, not on the playlist's own
                // field.
                if (getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (getSavedRepeatMode()) {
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
    }

    /**
     * Inflates the options menu, then removes what does not apply: share unless shareInMenu, and
     * refresh unless needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareInMenu pins the share item to the toolbar as an always-visible action with its
        // icon.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Once refreshItem is known, a spinner requested earlier (refreshPending) is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            // Dropping the reference makes showRefreshAction fall back to setting refreshPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio items of the shuffle and repeat submenus to match the saved preferences
     * each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each findItem result is null-checked, since the refresh and share entries may have been
        // removed and submenus may be absent.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                // OFF and any other value check repeat_mode_off.
                switch (getSavedRepeatMode()) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; items left unhandled, including the two shuffle items after they
     * are applied, are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, then asks the manager to rebuild the playlist
            // from the resource arrays.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share prefers the service's now-playing text when it is prepared; otherwise it
            // describes the playlist's current item.
            case R.id.share: {
                String text = "";
                // For example, now-playing text "Song A" becomes the formatted listening_to
                // string, and a remote current item adds a space and its URI.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    // Only remote items add their address, since local files have no public URI to
                    // share.
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is not prepared and the playlist has a current
                    // index.
                    text = getShareText(playlist.getCurrentItem());
                }
                // The same app-name fallback as the context-menu share is used.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppIdentity.getAppName(this, appIndex)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The order is applied, but handled stays false so the base class also sees the item.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            // Stop is handled even without a service, in which case it does nothing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * After the base class's delayed-load hook, the ad is loaded into the content layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * On every pause the scroll position, player state and current track go to the activity's
     * preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    /**
     * The existing comment below describes the two cases; a non-expandable playlist needs nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning from the stopped state, picks up work the playlist manager finished in
        // the background. An expanded result is expanded again to refresh it; a saved one is
        // reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio504085_PlaylistManager.getStatus(this);
            // The early return keeps an expanded result from also being reloaded from the saved
            // file.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the toolbar palette colours; a background of -1 means no swatch, so only the text
     * colour is passed on.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // The controls' background follows the swatch so they match the toolbar.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour becomes the primary tint; -1 again means derive it from the theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys onCreate reads back: the info dialog model, the pending fetch item, the last
     * failed stream address, the title text and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a fetch is in progress.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; it is separate from
     * getPreferences, which stores the list position and track state.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev483435.app943993.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF; valueOf throws IllegalArgumentException for a
     * name that matches no constant. For example a stored "ONE_TRACK" returns ONE_TRACK.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // The fallback to the playlist, then the service, then OFF is reached only when no
        // preferences object was returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same pattern as getSavedRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            playbackOrder = Playlist.PlaybackOrder.valueOf(name);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Sequential order shows the plain shuffle icon in the muted accent colour; shuffle keeps the
     * current drawable and uses the primary colour. Any other value resets the icon in the accent
     * colour.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, reshuffling
     * where needed, then saves it and shows the optional message.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            // Switching to shuffle reshuffles at once.
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is reshuffled only when its contents differ from the activity's
        // list, which has just been shuffled above.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameContents(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(order);
        // commit writes synchronously, so the choice is on disk before the next
        // getSavedShuffleMode call.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and ALL_TRACKS the plain icon in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, then redraws the icon, saves
     * the mode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are skipped; the Toast is created once and its text replaced on later
     * calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds a "Title (Artist, Album, Year)" line from whichever parts are non-empty, appends the
     * URI for remote items, and wraps the result in listening_to. For example, title "Intro" with
     * only artist "Band" gives "Intro (Band)"; with only album "Live" it gives "Intro (Live)".
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // The parentheses are added only when at least one of the three details exists.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // With neither artist nor album, the year alone goes inside the
                        // parentheses.
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // With no artist, the album leads and the year follows after a comma.
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their URI after a space, for example "Intro (Band) <uri>".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URI alone describes the item.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty, so callers can apply their own fallback.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * The name is resolved to a path by the cache service and checked on disk; this is false
     * whenever no cache service is bound or the name is empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place: when the
     * service holds a different object for the same playlist, its current track is located in the
     * new list, and the player state is copied over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // The same object as the activity's playlist needs no index transfer.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service playing some other playlist keeps it, and this method returns
                    // without handing over the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when its item still matches the service's
                    // current item. For example, index 4 pointing at the playing item X stays 4;
                    // if not, X is searched for in the new list, first as an item and then by URI,
                    // say found at 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found or out of range leaves the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the playback state, for example Paused, so rows draw
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Pause is shown only while audio plays from this playlist; otherwise play is shown. The two
     * buttons swap visibility.
     */
    private void updatePlayButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the track and asks the service to play it; nothing is sent when the adapter has no
     * item at that index or no service is known yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, so the index must be valid for the list as
        // displayed.
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Start the track playing
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The index tells the service which track to start.
            playIntent.putExtra("com.mivorio.dev483435.app943993.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes the next refreshPlayerUi write the new track's
            // title.
            titleView = null;
            // An unbound service is bound with the same play intent, and onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                // Calling bindService starts the service
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                // Now that the service is bound, onServiceConnected will refresh
            } else {
                // Refresh now
                refreshPlayerUi();
            }
        }
    }

    /**
     * Puts a progress spinner in the refresh item; before the menu exists it only sets
     * refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the spinner and clears any pending request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Redraws the controls from the service: when it holds this playlist, the seek bar, times and
     * title follow the track; otherwise everything resets to the idle no_track state.
     */
    private void refreshPlayerUi() {
        // Looked up again on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playing = audioService != null && isPlayingPlaylist();
            if (playing) {
                seekBar.setEnabled(true);
                // Duration and position exist only once the player is prepared; until then the bar
                // stays at 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when the view is not cached or shows the
                    // placeholder, so a title already on screen is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means none is known and the label shows 0:00.
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restarts the one-second updater, which stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is in the service; the label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The idle state disables seeking and stops the blinking, and the rows are redrawn
                // to clear any playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Lower-cases the type and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Plays the tapped row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running info task, interrupting it if possible, and drops the references to the
     * fetch item and the service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Blinks the current-time label while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and shows the label again, so it is not left hidden mid-blink; without a
     * label view nothing happens.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the player type, binds the playback service once, registers the three local receivers,
     * then redraws the controls. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            // The START intent binds the service without asking it to play.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev483435.app943993.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
            // Calling bindService starts the service
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Establish receivers
        if (audioReceiver == null) {
            // Service events: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev483435.app943993.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev483435.app943993.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev483435.app943993.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev483435.app943993.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app943993.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refresh the player controls
        refreshPlayerUi();
    }

    /**
     * Background task that checks the cache service's records for each playlist item against the
     * files on disk and the service's playback state, then redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads everything through this
         * reference.
         */
        Audio504085 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and checks isCancelled on each item, so onStop can stop it
         * partway.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean enableCache = CachePreferences.isCacheEnabled();
                final boolean enableQueue = CachePreferences.isAutoQueueEnabled();
                // With a service bound, playback states are reconciled too; without one only the
                // downloaded flags are.
                if (activity.audioService != null) {
                    // When the service plays another playlist, current becomes an empty item, so
                    // no row counts as playing.
                    boolean audioStreaming = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = audioStreaming ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(current);
                            // Only items the cache already knows about are checked.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged download is unflagged when caching is off or its file
                                // has gone.
                                if (cacheItem.downloaded) {
                                    if (!(enableCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag is flagged when its
                                    // file exists, or reset to NONE otherwise.
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state is read from the record fetched above, so a setStatus
                                // made in this pass does not change it.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-queue on, QUEUED items are queued again, skipping live
                                // streams and items that cannot be downloaded.
                                if (enableQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Queue download
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A record left at PLAYING or STREAMING is marked STOPPED
                                    // unless it is the track actually playing from this playlist.
                                    if (!audioStreaming || !playing) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while audio plays, PAUSED while paused.
                            if (audioStreaming && playing) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    // In any other state, such as preparing or stopped, the record
                                    // is left as it is.
                                    continue;
                                }
                                activity.cacheService.setStatus(uri, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; items needing no
                    // change skip the updated mark through continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(enableCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(uri, false);
                                    } else {
                                        // Nothing to do
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Nothing to do
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            }
            // Boxed because AsyncTask's raw result type is Object.
            return new Boolean(updated);
        }

        /**
         * On the main thread, redraws the rows only if the task was not cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            if (!isCancelled() && updated) {
                // Refresh
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving while the manager is busy could overlap with its own save or expansion, so that
        // case is skipped.
        if (playlistExpandable && !Audio504085_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the AudioService
        if (serviceBound || serviceBinding) {
            // A bind still in flight (serviceBinding) is also undone, which matches the
            // bindService call made in onStart or playTrackAt.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Deregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on the next start.
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a stale spinner request is not carried into the next
        // menu.
        hideRefreshAction();
    }

    /**
     * Mirrors the service's broadcasts on the screen, but only for this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Events from the service while it plays some other playlist are ignored.
            if (!isPlayingPlaylist()) {
                // Not playing this playlist - disregard
                return;
            }
            // The STATE extra holds a PlaybackState name; valueOf throws IllegalArgumentException
            // for any other string.
            if ("com.mivorio.dev483435.app943993.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Stopped resets the bar, the label and the buttons, and blanks a real title
                    // while leaving the placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the new title before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing runs a full refresh, which sets the duration and restarts the
                    // progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time label.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing marks match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev483435.app943993.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in milliseconds, formatted by TimeFormatter for the label.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app943993.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev483435.app943993.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // While stopped, a real title is blanked rather than replaced, matching
                        // the Stopped state handling.
                        switch (audioService.getState()) {
                            case Stopped:
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev483435.app943993.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev483435.app943993.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line.
                String errorString = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService's success and error broadcasts; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev483435.app943993.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's list, a
     * missing saved file triggers expansion, and expansion errors end the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The service gets the new playlist only if it has none or holds the same playlist; a
            // service playing something else keeps it.
            boolean updateService = true;
            // The check below compares against the playlist held before the replacement that
            // follows.
            if ("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The saved shuffle and repeat choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
                // The manager passes the result through its static current-playlist slot, not
                // through the intent.
                Playlist loaded = Audio504085_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Carries the service's current track and state into the new list before it is
                    // shown.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is handed back to the manager for saving.
                    savePlaylist();
                    // updateService implies a non-null service, as set above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A paused track of this playlist resumes blinking.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file exists, so the playlist is rebuilt from the resource arrays.
            if ("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, except that it is not saved again here; expandPlaylist already
            // asks the manager to save after expanding.
            if ("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();
                Playlist expanded = Audio504085_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner ends whether or not an expanded playlist was available.
                hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts reach the status handling; SAVED needs no reaction.
            if (!"com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws for any other
                // string.
                String status = intent.getStringExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion needs UI cleanup, namely stopping the spinner.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Sets the primary colour from the swatch, or from the toolbar theme's foreground when given
     * -1, derives the muted accent, and tints every control.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemeContext(this, toolbarTheme));
            }
        } else {
            // Any value other than -1 is used directly as the primary colour.
            primaryColor = swatchColor;
        }

        // Choose an accent to match
        accentColor = primaryColor;
        // With no toolbar_theme attribute (id 0), the accent stays equal to the primary colour.
        int toolbarTheme = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemeContext(this, toolbarTheme), primaryColor);
        }

        // Each view is null-checked because a layout may leave controls out.
        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView backButtonView = (ImageView)findViewById(R.id.prev);
        if (backButtonView != null) {
            backButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView)findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the accent colour; their update methods switch to the
        // primary colour when active.
        ImageView shuffleButtonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
            shuffleButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
            repeatButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this activity's path, id and saved modes,
     * then asks it to fill the playlist from the resource arrays and save the result. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so it does not refer to this activity.
        Intent expandIntent = new Intent("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio504085_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio504085/playlist_943993_483435_504085";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.playbackOrder = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = this.getClass().getName();
        // The seed goes into the manager's static slot before the service starts.
        Audio504085_PlaylistManager.setCurrentPlaylist(builder.build());
        // The arrays are passed by resource id, and the manager reads them itself.
        expandIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504085_track_files);
        expandIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504085_track_titles);
        expandIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504085_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504085_track_types);
        expandIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", "Audio504085_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        expandIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the spinner at once, or marks it pending until the menu exists.
        showRefreshAction();
    }

    /**
     * Hands the activity's playlist to the manager's slot, then starts a SAVE to the playlist JSON
     * file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.action.SAVE",
                null, this,
                Audio504085_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", "Audio504085_playlist.json");
        // The playlist is set before startService, so it is in place before the save request is
        // sent.
        Audio504085_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAgeMilliseconds limits how old the saved file may be for reuse; the reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev483435.app943993.Audio504085.PlaylistManager.action.LOAD",
                null, this,
                Audio504085_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", "Audio504085_playlist.json");
        loadIntent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences; refreshPlaylistView scrolls back to that row.
     */
    private void savePlaylistState() {
        // Save state in shared preferences
        if (layoutManager != null) {
            int topItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, NO_POSITION becomes 0.
            if (topItemPosition == RecyclerView.NO_POSITION) {
                topItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItemPosition);
                    if (playlist != null) {
                        // The track fields are written only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and rebinding it later,
     * restores the saved scroll row, then serves a pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // The activity is passed as the adapter's context, item-click listener and context-menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio504085));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listViewIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // The saved top row, for example 12, is scrolled back into view; 0 when none was
                // saved.
                layoutManager.scrollToPosition(listViewIndex);
            }
        }

        // Auto-play waits for both a playlist and a service; onServiceConnected serves it
        // otherwise.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so playing audio is not interrupted; the request is consumed either
                // way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Called when stream info arrives; it clears the fetch state, then on the main thread builds
     * the info text and opens info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task is over, so a later cancel of the progress dialog has no task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the handler, so the dialog work happens on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // The empty sentinel from ShoutcastInfo, compared by reference, counts as no
                    // information.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A current song title goes under the item title, separated by a blank
                        // line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online; the lines after it list the
                        // listener counts, peak, maximum and bitrate.
                        shoutcastText = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    // Streams carry no album, artist or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog(2) fills the view only while
                    // this is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which value; back or an
     * outside tap calls cancelListener instead.
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * False for null and for the last failed stream address, so that stream shows title-only info.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Checks external storage, the playlist, the index and the item type, then asks
     * SetRingtoneService to apply the track as the given sound type; each failed check shows a
     * toast naming the sound type where relevant.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // The file must be written to external storage, which must be mounted.
        boolean okToContinue = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (!okToContinue) {
            // Storage unavailable
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        // Without a playlist there is no track to use.
        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index leaves selectedItem null and ends in the error toast.
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {
            // Live streams have no fixed file to install as a sound.
            boolean isStream = selectedItem.type.isLiveStream();
            if (isStream) {
                // A live stream can't be used as a sound
                Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // Ringtones need telephony; notification and alarm sounds do not.
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The service receives the item, the playlist folder that locates its file, and the
            // sound type.
            Intent setRingtone = new Intent(this, SetRingtoneService.class);
            setRingtone.putExtra("com.mivorio.dev483435.app943993.SetRingtoneService.AUDIO_ITEM", selectedItem);
            setRingtone.putExtra("com.mivorio.dev483435.app943993.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtone.putExtra("com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtone);
        } else {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(result);
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons and the saved
     * state stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Looked up lazily and cached; onStop and playTrackAt clear the field to force a fresh
        // lookup.
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Lazily finds and caches the current-time label; it stays null if the layout has none.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows fetch progress; the base class handles other
     * ids.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // The info view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing with OK or cancel clears the flag, so the dialog is not
                                // refilled after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // The indeterminate spinner stays up while infoTask fetches the metadata.
            case 3:
                // Fetching track info
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops the task and forgets the item; removeDialog discards the cached
                // dialog so the next showDialog(3) builds and prepares a new one.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio504085.this.infoTask != null) {
                            Audio504085.this.infoTask.cancel(true);
                            Audio504085.this.infoTask = null;
                            Audio504085.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show: for dialog 2 it fills the view from the trackInfo fields, and for
     * dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // If the flag is false or no view exists, nothing is filled in.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows track_has_no_title.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View topLabel = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section (artist, album, year, stream info, description) has a heading,
                    // a divider line and a body; all three hide together when the value is empty.
                    View bottomLabel = trackInfoView.findViewById(R.id.artist_line);
                    TextView body = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (topLabel != null) topLabel.setVisibility(View.VISIBLE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackInfoArtist);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (topLabel != null) topLabel.setVisibility(View.GONE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }
                    // Album
                    topLabel = trackInfoView.findViewById(R.id.album_heading);
                    bottomLabel = trackInfoView.findViewById(R.id.album_line);
                    body = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (topLabel != null) topLabel.setVisibility(View.VISIBLE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackInfoAlbum);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (topLabel != null) topLabel.setVisibility(View.GONE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }
                    // Year
                    topLabel = trackInfoView.findViewById(R.id.year_heading);
                    bottomLabel = trackInfoView.findViewById(R.id.year_line);
                    body = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (topLabel != null) topLabel.setVisibility(View.VISIBLE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackInfoYear);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (topLabel != null) topLabel.setVisibility(View.GONE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }
                    // Shoutcast info
                    topLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bottomLabel = trackInfoView.findViewById(R.id.shoutcast_line);
                    body = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream info text comes from showTrackInfo, and is empty for files.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (topLabel != null) topLabel.setVisibility(View.VISIBLE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackInfoShoutcast);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (topLabel != null) topLabel.setVisibility(View.GONE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }
                    // Item info
                    topLabel = trackInfoView.findViewById(R.id.description_heading);
                    bottomLabel = trackInfoView.findViewById(R.id.description_line);
                    body = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the scroll offset, since it is the
                    // part that can grow long.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (topLabel != null) topLabel.setVisibility(View.VISIBLE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.VISIBLE);
                        if (body != null) {
                            body.setText(trackInfoDescription);
                            body.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because scrollTo has no effect before the
                                // ScrollView has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (topLabel != null) topLabel.setVisibility(View.GONE);
                        if (bottomLabel != null) bottomLabel.setVisibility(View.GONE);
                        if (body != null) body.setVisibility(View.GONE);
                    }
                    // Returning skips the base class's handling for a filled dialog.
                    return;
                }
                break;
            // Chooses the fetch by item type: a live stream uses HtmlInfoTask, an asset uses
            // AssetInfoTask and any other item RemoteInfoTask. Each reports back through a
            // listener that replaces this dialog with dialog 2.
            case 3: {
                // Since onPrepareDialog runs on every show, each show of dialog 3 starts a new
                // fetch.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A stream's status page is queried only if its address has not failed before;
                    // a known failure shows title-only info.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            // StreamInfoListener passes results to showTrackInfo and records
                            // certain failures in lastFailedUrl.
                            HtmlInfoTask htmlInfoTask = new HtmlInfoTask(new StreamInfoListener(this, item));
                            infoTask = htmlInfoTask;
                            htmlInfoTask.execute(new String[] {item.uri});
                            return;
                        }
                        // Posted so the info dialog opens after this progress dialog finishes
                        // showing.
                        handler.post(new TitleOnlyInfo(this, item));
                        return;
                    }
                    pendingItem = item;
                    FileInfoListener callback = new FileInfoListener(this, item);
                    // Assets are read from the APK through a file descriptor.
                    if (item.isAsset()) {
                        // Get metadata in the background
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // While the playlist is still loading, as after a rotation, the manager's copy
                            // names the folder.
                            Playlist source = playlist != null ? playlist : Audio504085_PlaylistManager.getCurrentPlaylist();
                            // While the playlist is still loading, the manager's copy gives the
                            // folder.
                            String folder = source != null ? source.folder : null;
                            // For example folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a
                            // null or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException for an asset it cannot open, which is
                            // handled by the catch below.
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // The fetch state is cleared, and the posted TrackInfoFailed removes
                            // the spinner and shows a toast.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailed(this));
                            }
                            return;
                        }
                    }
                    // Fetch remote metadata
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    // Any other item is treated as a remote file and fetched by its URI.
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] {item.uri});
                    return;
                }
                // Without a pending item, for example one lost in recreation, the progress dialog
                // is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Passes the loaded stream info for this item back to the activity, and keeps the address from
     * certain failures.
     */
    static final class StreamInfoListener implements HtmlInfoTask.ItemListener {
        /**
         * The listener holds the activity directly, so a result after onDestroy still reaches this
         * instance.
         */
        final Audio504085 outer;
        final AudioItem item;

        StreamInfoListener(Audio504085 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onInfoReceived(ShoutcastInfo info) {
            outer.showTrackInfo(item, info);
        }

        /**
         * Only the two status-page errors record the address; other errors leave lastFailedUrl
         * unchanged.
         */
        @Override
        public final void onError(String url, int errorCode) {
            // Only these two error codes keep the address
            switch (errorCode) {
            case HtmlInfoTask.ERROR_NO_STATUS_PAGE:
            case HtmlInfoTask.ERROR_NOT_STATUS_PAGE:
                // With the address recorded, isNewUrl turns it down and the next request for it is
                // answered with title-only info.
                outer.lastFailedUrl = url;
            default:
                break;
            }
        }
    }

    /**
     * Receives file metadata from AssetInfoTask or RemoteInfoTask, swaps the progress dialog for
     * the info dialog, and fills artist, album and year from the result.
     */
    static final class FileInfoListener implements TrackInfoListener {
        final Audio504085 outer;
        final AudioItem item;

        FileInfoListener(Audio504085 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * The item's title is used rather than a title from the file's tags.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.infoTask = null;
            outer.trackInfoTitle = item.title;
            // A null result blanks the three tag fields, hiding those sections.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                // The chained assignment sets artist, year and album to the empty string.
                outer.trackInfoAlbum = (outer.trackInfoArtist = outer.trackInfoYear = "");
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            // Set before showDialog(2) so onPrepareDialog fills the view.
            outer.showingTrackInfo = true;
            outer.pendingItem = null;
            outer.showDialog(2);
        }
    }

    /**
     * Posted for a stream whose status page failed before: shows the item's title and description
     * with no stream or tag sections.
     */
    static final class TitleOnlyInfo implements Runnable {
        final Audio504085 outer;
        final AudioItem item;

        TitleOnlyInfo(Audio504085 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Clears the fetch state first, so cancelling the progress dialog afterwards has no
         * effect.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.infoTask = null;
            outer.pendingItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened: removes the spinner and shows the
     * unable_to_get_track_info toast.
     */
    static final class TrackInfoFailed implements Runnable {
        final Audio504085 outer;

        TrackInfoFailed(Audio504085 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
