/*
 * Screen that lists a playlist of audio tracks and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle, repeat, a seek bar and a now-playing line. The
 * playlist is either built straight from resource arrays in onCreate or, when expandable, loaded
 * and expanded by Audio504082_PlaylistManager, which reports back through local broadcasts handled
 * by PlaylistManagerReceiver. AudioServiceReceiver and a one-second polling runnable keep the
 * controls in step with the service, but only while the service plays this screen's playlist.
 * Shuffle and repeat live in SharedPreferences and are pushed into both this playlist and the
 * service's. The row context menu sets a track as a system sound after permission steps, shares
 * it, manages its cache entry, or opens a track-info dialog filled by background tasks; services
 * are bound and receivers registered in onStart and released in onStop.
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
 * Besides being the screen, the activity is the click listener for every control button and the
 * item-click and context-menu listener for PlaylistAdapter rows, since updateAdapter passes this
 * object to the adapter three times.
 */
public class Audio504082 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of the screen; it is used only by
     * isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Null until cacheConnection connects; the context-menu cache actions check it and, where a
     * fallback exists, start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    /**
     * Cancelled and cleared in onStop so a running reconcile pass does not outlive the visible
     * screen.
     */
    private CacheUpdateTask cacheTask = null;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance = false;
    /**
     * Reset to false at the start of every onCreate; when set, the first track is started once
     * both the playlist and the service are present, in onServiceConnected or updateAdapter, and
     * the flag is then cleared.
     */
    private boolean autoPlayPending = false;
    /**
     * True when the playlist comes from the playlist manager rather than being built in place; it
     * controls saving in onStop and reloading in onRestart, and it survives recreation through the
     * state bundle.
     */
    private boolean playlistExpandable = false;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved in the state
     * bundle under "NeedRefreshAction".
     */
    private boolean refreshNeeded = false;
    /**
     * True while the track-info dialog (id 2) is up; its OK button and cancel reset it, and it is
     * saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo = false;
    /**
     * Stream URL stored by StreamInfoListener.onError; while a live item's URL equals it, isNewUrl
     * is false and the info dialog shows title-only data instead of fetching the status page
     * again.
     */
    volatile String lastFailedUrl = null;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); it is saved as a
     * parcelable, and a restored non-null value counts as an info request in onCreate.
     */
    AudioItem pendingItem = null;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoLoadTask pendingTask = null;
    /**
     * Refresh menu item that carries the progress action view; null before the menu is built or
     * when refresh was removed from it.
     */
    private MenuItem refreshItem = null;
    /**
     * Records that a refresh animation was asked for while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean progressPending = false;
    /**
     * Pending system-sound request: type 1 is ringtone, 2 notification and 3 alarm, matching the
     * context-menu groups; -1 in either field means nothing is pending. Both survive the trip to
     * the write-settings screen and the permission prompt, and every path that finishes or
     * declines resets both to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * leaves it set, so callers also check isPlayingCurrentPlaylist or serviceBound where it
     * matters.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    protected LinearLayoutManager layoutManager = null;
    private TextView trackTitleView = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * One toast reused by showToast so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyTheme runs; activeColor tints the playback buttons and time
     * texts, inactiveColor the shuffle and repeat indicators when those modes are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private SeekBar seekBar = null;
    /**
     * serviceBinding is set when bindService is called and stays set until onStop; together with
     * serviceBound it stops onStart from binding a second time, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu and
     * their handlers.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = false;
    private boolean showShareAction = false;
    /**
     * Phase of the pause blink: the blinker runnable applies it to the current-time view and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread where dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView = null;
    /**
     * Texts shown by the track-info dialog; they are written by showTrackInfo, FileInfoListener or
     * TitleOnlyInfo and saved in the state bundle so a recreated dialog shows the same data. An
     * empty or null section is hidden.
     */
    String trackTitle = null;
    String trackAlbum = null;
    String trackArtist = null;
    String trackYear = null;
    String trackShoutcast = null;
    String trackDescription = null;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; each newly filled dialog resets it to 0.
     */
    int trackInfoScrollY = 0;
    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Playlist shown in the list; it can be replaced by the service's own object when both are the
     * same playlist, or by the manager's object after a load or expansion.
     */
    private Playlist playlist = null;
    /**
     * Toggles the current time between visible and invisible on each tick, to show pause.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTime, so the blink does nothing until a
            // time has been shown once; each tick applies the current phase and then inverts it,
            // giving visible, invisible, visible and so on.
            if (Audio504082.this.currentTimeView != null) {
                Audio504082.this.currentTimeView.setVisibility(Audio504082.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio504082.this.blinkVisible = !Audio504082.this.blinkVisible;
            }
        }
    });
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingRequest = null;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it takes priority over
     * autoPlayPending and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Polls the service about once a second; it reschedules itself only while the service reports
     * playing, so pause or stop ends the loop and updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio504082.this.audioService == null || Audio504082.this.seekBar == null) {
                return;
            }
            int position = Audio504082.this.audioService.getCurrentPosition();
            // A position of -1 means the service has none; the label then falls back to "0:00".
            if (position != -1) {
                Audio504082.this.seekBar.setProgress(position);
                Audio504082.this.setCurrentTime(TimeFormatter.format(position));
            } else {
                Audio504082.this.seekBar.setProgress(position);
                Audio504082.this.setCurrentTime("0:00");
            }
            // The repost is tied to the seek bar, so it runs on the main thread with the bar's
            // message queue.
            if (Audio504082.this.audioService.isPlaying()) {
                Audio504082.this.seekBar.postDelayed(Audio504082.this.progressRunnable, 1000L);
            }
        }
    };
    /**
     * Connection for AudioService; on connect it syncs the UI, hands over or adopts a playlist,
     * runs a pending autoplay and refreshes the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; a cleared reference gives null,
            // which the checks below allow for.
            Audio504082.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio504082.this.serviceBound = true;
            Audio504082.this.updatePlaybackUi();
            // A service already paused on this playlist gets the blinking time restored right
            // after reconnecting.
            if (Audio504082.this.audioService != null && Audio504082.this.isPlayingCurrentPlaylist() && Audio504082.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio504082.this.blinker != null) {
                Audio504082.this.blinker.start();
            }
            // The playlist hand-over needs both sides; with either missing, only the icons are
            // refreshed.
            if (Audio504082.this.playlist != null && Audio504082.this.audioService != null) {
                Playlist servicePlaylist = Audio504082.this.audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's playlist,
                // starting at position 0 without auto-resume, so play and prev/next act on what is
                // listed here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio504082.this.audioService.setPlaylist(Audio504082.this.playlist);
                    Audio504082.this.audioService.startPosition = 0;
                    Audio504082.this.audioService.setAutoResume(false);
                } else if (Audio504082.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio504082.this.playlist = servicePlaylist;
                    Audio504082.this.audioService.startPosition = 0;
                    Audio504082.this.audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio504082.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over autoPlayPending; both are cleared
                // afterwards so reconnecting later does not start playback again.
                if (Audio504082.this.autoPlayTrack >= 0) {
                    Audio504082.this.playTrack(Audio504082.this.autoPlayTrack);
                    Audio504082.this.autoPlayTrack = -1;
                    Audio504082.this.autoPlayPending = false;
                } else if (Audio504082.this.autoPlayPending) {
                    Audio504082.this.playTrack(0);
                    Audio504082.this.autoPlayPending = false;
                }
            }
            // Icons are driven by the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            Audio504082.this.updateShuffleIcon(Audio504082.this.getShuffleMode());
            Audio504082.this.updateRepeatIcon(Audio504082.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the next onStart binds again because serviceBound is
            // false.
            Audio504082.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect the service is pointed at the shared cache file
     * and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio504082.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio504082.this.cacheBound = true;
            Audio504082.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio504082.this.cacheService.loadAndMerge("Audio504082_cache.dat");
        }

        // Pending cache work is dropped together with the connection.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio504082.this.cacheBound = false;
            Audio504082.this.pendingRequest = null;
        }
    };
    /**
     * -1 until onCreate resolves the default application index; share texts use it to name the
     * app.
     */
    int appIndex = -1;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved and restored so the title line survives
     * recreation, and several checks compare it with the no-track string.
     */
    private String statusText = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes come from a string-array resource.
        return getResources().getStringArray(com.mivorio.dev483435.app943993.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker whether a parent screen can be reached under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev483435.app943993.R.string.Audio504082_activity_title);
    }

    /**
     * Builds the controls, the list and the playlist: restores saved state, reads the autoplay
     * extra, then either waits on the playlist manager, asks it to load, or builds the playlist
     * from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev483435.app943993.R.string.Audio504082_activity_title);
        // The controls are inflated from a ViewStub; with NO_ID as inflated id the stub does not
        // rename the inflated root, so the root keeps the id from its own layout, which
        // onToolbarSwatchReady looks up.
        ViewStub viewStub = (ViewStub) findViewById(com.mivorio.dev483435.app943993.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.mivorio.dev483435.app943993.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause may already be cached by earlier lookups; each is fetched only when still
        // null, the same lazy pattern updatePlayPauseButtons uses.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev483435.app943993.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev483435.app943993.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev483435.app943993.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev483435.app943993.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev483435.app943993.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev483435.app943993.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required here; recyclerView is dereferenced without a null check by
        // later methods.
        this.recyclerView = (RecyclerView) findViewById(com.mivorio.dev483435.app943993.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appIndex == -1) {
            this.appIndex = AppIdentity.getDefaultAppIndex(this);
        }
        boolean infoRequested;
        // On recreation a restored pendingItem counts as an info request even when the dialog flag
        // is false, which changes the cache age used for loading below.
        if (bundle != null) {
            infoRequested = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = infoRequested;
            // The key name is kept exactly as written; onSaveInstanceState uses the same key.
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                infoRequested = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored title is applied right away so the title line is not blank until the
            // service reports.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Refresh state is restored so onCreateOptionsMenu can keep the refresh item and
            // resume its spinner.
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            infoRequested = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no automatic start.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; a fresh start only works out from the resource arrays whether the
        // playlist is expandable, and the spinner is shown if an expansion runs.
        if (Audio504082_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.refreshNeeded = Playlist.isExpandable(this, com.mivorio.dev483435.app943993.R.array.Audio504082_track_types, com.mivorio.dev483435.app943993.R.array.Audio504082_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            if (Audio504082_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise expandability decides: an expandable playlist is requested from the
            // manager, and the broadcast handler fills the list when it arrives.
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev483435.app943993.R.array.Audio504082_track_types, com.mivorio.dev483435.app943993.R.array.Audio504082_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age is 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day; it drops to 0
                // when the info dialog was showing or being fetched before recreation.
                loadPlaylist((!this.showingTrackInfo && !infoRequested) ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in place from the file, title, description
                // and type arrays, with the stored shuffle and repeat modes and the class name as
                // id, the same id expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio504082/playlist_943993_483435_504082";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, com.mivorio.dev483435.app943993.R.array.Audio504082_track_files, com.mivorio.dev483435.app943993.R.array.Audio504082_track_titles, com.mivorio.dev483435.app943993.R.array.Audio504082_track_descriptions, com.mivorio.dev483435.app943993.R.array.Audio504082_track_types);
                resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                // Creates or updates the adapter and may run the pending autoplay.
                updateAdapter();
            }
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev483435.app943993.R.id.contentAdLayout));
        // The display can be null, so the rotation is read only when one is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyTheme to derive the colours from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining state for a configuration change; onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate restores; pendingItem only when non-null, and the scroll position
     * only when the info dialog is showing and its view exists, read live from the scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Inflates the menu, then removes share unless showShareAction is set, and keeps refresh only
     * while refreshNeeded holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev483435.app943993.R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev483435.app943993.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev483435.app943993.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev483435.app943993.R.id.share);
        }
        if (this.refreshNeeded) {
            // Keeping the item lets startRefreshAnimation attach the progress view; a spinner
            // asked for before the menu existed starts now.
            this.refreshItem = menu.findItem(com.mivorio.dev483435.app943993.R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.mivorio.dev483435.app943993.R.id.refresh);
        }
        // Hands the inflater to the base class overload, which receives false as its last
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any order
     * other than SEQUENTIAL checks "shuffle on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev483435.app943993.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? com.mivorio.dev483435.app943993.R.id.shuffle_mode_off : com.mivorio.dev483435.app943993.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev483435.app943993.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Off is the default, so a mode outside the two cases below checks the off entry.
                int repeatItemId = com.mivorio.dev483435.app943993.R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = com.mivorio.dev483435.app943993.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = com.mivorio.dev483435.app943993.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches menu actions; shuffle returns false and a repeat entry without a playlist returns
     * false, so those items also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case com.mivorio.dev483435.app943993.R.id.refresh:
                // The list position and player state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev483435.app943993.R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent as an intent to the service rather than a direct call; with no
                    // service bound nothing happens.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case com.mivorio.dev483435.app943993.R.id.share: {
                String text = "";
                // Share text comes from the playlist's current item when the service is missing or
                // not prepared; otherwise it is the service's now-playing text, skipped when empty
                // or equal to the no-track string, with the URI appended for a remote item. For
                // now-playing "Song A" on a remote item the text is the listening-to string filled
                // with "Song A" followed by a space and the item URI.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = describeItem(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.mivorio.dev483435.app943993.R.string.no_track))) {
                        text = getString(com.mivorio.dev483435.app943993.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                // With nothing found, the text falls back to the listening-to string filled with
                // the app name.
                if (text.length() == 0) {
                    text = getString(com.mivorio.dev483435.app943993.R.string.listening_to, AppIdentity.getAppName(this, this.appIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case com.mivorio.dev483435.app943993.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev483435.app943993.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev483435.app943993.R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev483435.app943993.R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev483435.app943993.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev483435.app943993.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev483435.app943993.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items fall through to the base class; handled items return true.
        return !handled ? super.onOptionsItemSelected(menuItem) : handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The base call runs first, then the ad is loaded into the same container onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev483435.app943993.R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // Coming back to an expandable playlist: an expanded status triggers a fresh expansion,
        // and a saved status triggers a load with a one-day max age.
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio504082_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so they are current when
        // the screen returns or is rebuilt.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStart() {
        // Binds to the player, registers the three local receivers, then syncs the controls; the
        // flags and null checks keep a second onStart from binding or registering twice.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The service is bound with an explicit START action and player type 0;
            // BIND_AUTO_CREATE creates it when needed.
            Intent intent = new Intent("com.mivorio.dev483435.app943993.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app943993.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app943993.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app943993.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app943993.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app943993.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev483435.app943993.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager.
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Runs now, even though the binding is probably still pending; with no service the
        // controls show the idle state.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Releases what onStart acquired, in reverse: the expandable playlist is saved unless the
        // manager is already saving or expanding, which would race with it.
        super.onStop();
        if (this.playlistExpandable && !Audio504082_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also when a bind is still in flight keeps the connection from arriving after
        // the screen has stopped.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updatePlaybackUi and setTrackTitle look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference before the base class tears the
        // activity down.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Routes control-button clicks by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev483435.app943993.R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this playlist to the service first, then asks it to play
                    // the playlist's current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev483435.app943993.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == com.mivorio.dev483435.app943993.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == com.mivorio.dev483435.app943993.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == com.mivorio.dev483435.app943993.R.id.prev) {
                // When the service plays this playlist the request goes to the service; otherwise
                // only the playlist's own cursor moves and the rows are redrawn to show the new
                // current track.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist == null) {
                    Toast.makeText(this, com.mivorio.dev483435.app943993.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else if (id == com.mivorio.dev483435.app943993.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist == null) {
                    Toast.makeText(this, com.mivorio.dev483435.app943993.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                    return;
                }
                return;
            } else if (id == com.mivorio.dev483435.app943993.R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(com.mivorio.dev483435.app943993.R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(com.mivorio.dev483435.app943993.R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == com.mivorio.dev483435.app943993.R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev483435.app943993.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev483435.app943993.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev483435.app943993.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Row tap; negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id encodes the action and its item id carries the track position,
        // which onContextItemSelected reads back. Nothing is added for an invalid position.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track-info dialog; it is offered only when the row has an
                // item.
                contextMenu.add(6, position, 0, com.mivorio.dev483435.app943993.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.mivorio.dev483435.app943993.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since setTrackAsSound refuses ringtones on
            // devices without it.
            if (this.canSetRingtone && hasTelephony()) {
                contextMenu.add(1, position, 0, com.mivorio.dev483435.app943993.R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                contextMenu.add(2, position, 0, com.mivorio.dev483435.app943993.R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                contextMenu.add(3, position, 0, com.mivorio.dev483435.app943993.R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShareTrack) {
                contextMenu.add(4, position, 0, com.mivorio.dev483435.app943993.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action picked from a row's context menu; the group id says which action and the
     * item id says which track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set a system sound; without write-settings access the user is first
            // sent to grant it, and the same type and index resume in onActivityResult.
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.canShareTrack) {
                    Intent intent = null;
                    // Shares describeItem's text for the chosen track, or the listening-to string
                    // with the app name when that text is empty.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            String shareText = description.length() == 0 ? getString(com.mivorio.dev483435.app943993.R.string.listening_to, AppIdentity.getAppName(this, this.appIndex)) : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, com.mivorio.dev483435.app943993.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev483435.app943993.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch for
            // pendingItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play: for a downloadable, non-live item it builds a PendingIntent that
            // plays this track from this playlist, with another that reloads the playlist file
            // attached, and gives it to the cache service, directly or through a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The two PendingIntents get separate request codes from IdGenerator, so
                        // the system does not treat them as the same pending intent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev483435.app943993.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev483435.app943993.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYLIST_MANAGER_PREFIX", Audio504082_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev483435.app943993.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio504082_PlaylistManager.createLoadIntent(this, "Audio504082_playlist.json");
                        playIntent.putExtra("com.mivorio.dev483435.app943993.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without the play PendingIntent the download is not started and an error
                        // toast is shown.
                        if (service == null) {
                            Toast.makeText(this, com.mivorio.dev483435.app943993.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev483435.app943993.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a download without autoplay, under the same downloadable, non-live checks.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev483435.app943993.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; the start position and auto-resume are cleared first.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Resets playback progress to 0: the service seeks to the start when the row is its
            // current track, and the cache service stores progress 0 for the track's URI; the rows
            // are redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev483435.app943993.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev483435.app943993.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the return from the write-settings screen; access is checked again, and
        // the saved type and index continue the flow or are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    requestSoundPermission(this.pendingType, this.pendingTrackIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the sound types, because requestSoundPermission passes the type as
     * the request code; the track comes from pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev483435.app943993.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag, so a recreated activity does not show
                        // the dialog again.
                        Audio504082.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio504082.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev483435.app943993.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) creates a new one and onPrepareDialog starts a new fetch.
                        if (Audio504082.this.pendingTask != null) {
                            Audio504082.this.pendingTask.cancel(true);
                            Audio504082.this.pendingTask = null;
                            Audio504082.this.pendingItem = null;
                            Audio504082.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track fields; each of artist, album, year, stream status and
        // description is shown with its heading and divider only when its text is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the no-title string.
                    textView.setText((this.trackTitle == null || this.trackTitle.length() <= 0) ? getString(com.mivorio.dev483435.app943993.R.string.track_has_no_title) : this.trackTitle);
                }
                View findViewById = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.VISIBLE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.GONE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.VISIBLE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.GONE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.VISIBLE);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev483435.app943993.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio504082.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (findViewById9 != null) {
                    findViewById9.setVisibility(View.GONE);
                }
                if (findViewById10 != null) {
                    findViewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        } else if (id != 3) {
        } else {
            // Dialog 3 starts the fetch for pendingItem; a null item means there is nothing to
            // fetch, so the dialog is removed in a posted runnable, after this prepare call has
            // finished.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio504082.this.removeDialog(3);
                        }
                    });
                    return;
                }
                return;
            } else if (audioItem.type.isLiveStream()) {
                if (isNewUrl(audioItem.uri)) {
                    this.pendingItem = audioItem;
                    HtmlInfoTask htmlInfoTask = new HtmlInfoTask(new StreamInfoListener(this, audioItem));
                    this.pendingTask = htmlInfoTask;
                    htmlInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                this.handler.post(new TitleOnlyInfo(this, audioItem));
            } else {
                // Files use AssetInfoTask on an asset descriptor or RemoteInfoTask on the URI;
                // both report to FileInfoListener.
                this.pendingItem = audioItem;
                FileInfoListener infoTaskListener = new FileInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String assetPath = audioItem.uri;
                        // Asset paths are relative to the playlist folder when one is set.
                        // While the playlist is still loading, as after a rotation, the manager's copy
                        // names the folder.
                        Playlist source = this.playlist != null ? this.playlist : Audio504082_PlaylistManager.getCurrentPlaylist();
                        String folder = source != null ? source.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // openFd throws IOException when the asset cannot be opened; the fetch
                        // state is then cleared and a failure toast is posted.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFailed(this));
                            return;
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoTaskListener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
            }
        }
    }

    /**
     * A background of -1 leaves the controls bar colour unchanged; the text colour is passed on to
     * applyTheme either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.mivorio.dev483435.app943993.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * With textColor -1 the active colour is read from the toolbar theme attribute, or kept as it
     * is when the theme has no such attribute; the inactive colour is a muted form of the active
     * one when a toolbar theme exists, otherwise equal to it.
     */
    private void applyTheme(int textColor) {
        int color;
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, com.mivorio.dev483435.app943993.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.createThemeContext(this, themeId));
            } else {
                color = this.activeColor;
            }
            this.activeColor = color;
        } else {
            this.activeColor = textColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, com.mivorio.dev483435.app943993.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemeContext(this, toolbarThemeId), this.activeColor);
        }
        ImageView playButtonView = (ImageView) findViewById(com.mivorio.dev483435.app943993.R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(com.mivorio.dev483435.app943993.R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(com.mivorio.dev483435.app943993.R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(com.mivorio.dev483435.app943993.R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.activeColor);
        }
        ImageView prevButtonView = (ImageView) findViewById(com.mivorio.dev483435.app943993.R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView) findViewById(com.mivorio.dev483435.app943993.R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButtonView = (ImageView) findViewById(com.mivorio.dev483435.app943993.R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
            shuffleButtonView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonView = (ImageView) findViewById(com.mivorio.dev483435.app943993.R.id.indicator_repeat);
        if (repeatButtonView != null) {
            repeatButtonView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(com.mivorio.dev483435.app943993.R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.activeColor);
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
     * saved "listIndex" row, then handles autoplay.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev483435.app943993.R.layout.audio_list_row_audio504082));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // a track already playing or paused here is not restarted; the request is used up either
        // way.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No autoplay request of either kind: nothing more to do.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            // The blinker may have stopped on an invisible phase, so the time is forced visible
            // afterwards.
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressPending for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, com.mivorio.dev483435.app943993.R.layout.action_progress);
            pending = false;
        }
        this.progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Asks the manager service to load the playlist file; maxAgeMillis is the age passed to the
     * manager, 0 or one day from this class.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.action.LOAD", null, this, Audio504082_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", "Audio504082_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published to the manager before the SAVE intent starts, so the service saves
     * this screen's playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.action.SAVE", null, this, Audio504082_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", "Audio504082_playlist.json");
        Audio504082_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist carrying the path, id and modes, then asks the manager to fill
     * it from the four resource arrays and save the result; the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504082_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio504082/playlist_943993_483435_504082";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio504082_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev483435.app943993.R.array.Audio504082_track_files);
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev483435.app943993.R.array.Audio504082_track_titles);
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev483435.app943993.R.array.Audio504082_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev483435.app943993.R.array.Audio504082_track_types);
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.FILENAME", "Audio504082_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as row 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes away.
                    edit.commit();
                }
            }
        }
    }

    // Passes the playlist to the audio service, carrying over the service's current track and state when it plays the same list.
    private void selectPlaylistFor(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds this exact object, only the player state is copied below.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // A service playing a different playlist is left alone and nothing is passed
                    // to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there is the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. If the service is at index 4 but the
                    // new list holds that item at 2, index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager's results; the playlist it produced is read from the manager,
     * not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when a service exists and
                // either has no playlist or plays the same one as the old field, so the service
                // also gets the new object.
                boolean updateService = !(Audio504082.this.audioService == null || (Audio504082.this.audioService.getPlaylist() != null && !Audio504082.this.audioService.getPlaylist().isSamePlaylist(Audio504082.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio504082.this.getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio504082.this.getShuffleMode();
                Playlist loadedPlaylist = Audio504082_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored shuffle and repeat modes, inherits the
                    // service's position and state, and is saved again.
                    Audio504082.this.playlist = loadedPlaylist;
                    Audio504082.this.playlist.repeatMode = repeatMode;
                    Audio504082.this.playlist.playbackOrder = shuffleMode;
                    Audio504082.this.selectPlaylistFor(Audio504082.this.playlist);
                    Audio504082.this.updateAdapter();
                    Audio504082.this.updateShuffleIcon(Audio504082.this.getShuffleMode());
                    Audio504082.this.updateRepeatIcon(Audio504082.this.getRepeatMode());
                    Audio504082.this.savePlaylist();
                    if (updateService) {
                        Audio504082.this.audioService.setPlaylist(Audio504082.this.playlist);
                        Audio504082.this.audioService.startPosition = 0;
                    }
                    Audio504082.this.updatePlaybackUi();
                    if (Audio504082.this.audioService != null && Audio504082.this.isPlayingCurrentPlaylist() && Audio504082.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio504082.this.blinker != null) {
                        Audio504082.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                Audio504082.this.expandPlaylist();
            } else if ("com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, but without a save here, since the
                // expansion request asked the manager to save afterwards; the spinner stops even
                // when no playlist came back.
                boolean updateService = !(Audio504082.this.audioService == null || (Audio504082.this.audioService.getPlaylist() != null && !Audio504082.this.audioService.getPlaylist().isSamePlaylist(Audio504082.this.playlist)));
                Playlist.RepeatMode repeatMode2 = Audio504082.this.getRepeatMode();
                Playlist.PlaybackOrder shuffleMode2 = Audio504082.this.getShuffleMode();
                Playlist expandedPlaylist = Audio504082_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio504082.this.playlist = expandedPlaylist;
                    Audio504082.this.playlist.repeatMode = repeatMode2;
                    Audio504082.this.playlist.playbackOrder = shuffleMode2;
                    Audio504082.this.selectPlaylistFor(Audio504082.this.playlist);
                    Audio504082.this.updateAdapter();
                    Audio504082.this.updateShuffleIcon(Audio504082.this.getShuffleMode());
                    Audio504082.this.updateRepeatIcon(Audio504082.this.getRepeatMode());
                    if (updateService) {
                        Audio504082.this.audioService.setPlaylist(Audio504082.this.playlist);
                        Audio504082.this.audioService.startPosition = 0;
                    }
                }
                Audio504082.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev483435.app943993.Audio504082.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev483435.app943993.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant; only an
                    // expansion error changes anything, by stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio504082.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev483435.app943993.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the service's playback broadcasts to the controls, but only while the service plays
     * this screen's playlist; broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio504082.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev483435.app943993.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev483435.app943993.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf throws when the state extra is missing or not a
                    // constant name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:
                            // Stopped: progress cleared, play shown, blink stopped, and the title
                            // blanked unless it already shows the no-track string.
                            Audio504082.this.clearProgress();
                            Audio504082.this.updatePlayPauseButtons(false);
                            Audio504082.this.stopBlinking();
                            if (Audio504082.this.statusText != null && !Audio504082.this.statusText.equals(Audio504082.this.getString(com.mivorio.dev483435.app943993.R.string.no_track))) {
                                Audio504082.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing: the title takes the service text, pause is shown, and
                            // position resets to "0:00".
                            if (Audio504082.this.audioService != null) {
                                Audio504082.this.setTrackTitle(Audio504082.this.audioService.getNowPlayingText());
                            }
                            Audio504082.this.updatePlayPauseButtons(true);
                            Audio504082.this.stopBlinking();
                            if (Audio504082.this.seekBar != null) {
                                Audio504082.this.seekBar.setProgress(0);
                            }
                            Audio504082.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing runs the full UI sync, which also restarts the one-second
                            // polling.
                            Audio504082.this.updatePlaybackUi();
                            Audio504082.this.updatePlayPauseButtons(true);
                            Audio504082.this.stopBlinking();
                            break;
                        case Paused:
                            Audio504082.this.updatePlayPauseButtons(false);
                            // Paused: play shown and the time starts blinking.
                            if (Audio504082.this.blinker != null) {
                                Audio504082.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the current-track marker follows.
                    RecyclerView.Adapter adapter = Audio504082.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev483435.app943993.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while the seek bar is cached.
                    if (Audio504082.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev483435.app943993.extra.SEEK_POSITION", 0);
                        Audio504082.this.seekBar.setProgress(position);
                        Audio504082.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev483435.app943993.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string; a non-empty text while stopped
                    // blanks the title, unless the title is already the no-track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio504082.this.getString(com.mivorio.dev483435.app943993.R.string.no_track);
                    } else if (Audio504082.this.audioService != null && Audio504082.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio504082.this.statusText != null && !Audio504082.this.statusText.equals(Audio504082.this.getString(com.mivorio.dev483435.app943993.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio504082.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev483435.app943993.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev483435.app943993.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app943993.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio504082.this.setTrackTitle(errorMessage);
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
     * Named preferences file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app943993.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name with valueOf, defaulting to OFF; valueOf never returns null and throws
     * on an unknown name, so the fallback to the playlist, the service, then OFF is reached only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern for the play order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            playbackOrder = null;
        }
        if (playbackOrder == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }
            return Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Sets the order on this playlist and reshuffles it for SHUFFLE; the service's playlist gets
     * the same order and is reshuffled only when there is no local playlist or its contents differ
     * from it. The mode is then stored and the message, if any, toasted.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameContents(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playbackOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playbackOrder.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and this playlist, updates the icon, stores the name, and
     * toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the inactive colour; SHUFFLE keeps the
     * drawable and uses the active colour.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(com.mivorio.dev483435.app943993.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playbackOrder) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev483435.app943993.R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev483435.app943993.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour applied by the last setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView) findViewById(com.mivorio.dev483435.app943993.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev483435.app943993.R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev483435.app943993.R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev483435.app943993.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev483435.app943993.R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev483435.app943993.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Saves the request and asks the user to confirm; OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult carries on from there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.mivorio.dev483435.app943993.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Any answer other than positive drops the pending action.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio504082.this.pendingType = -1;
                        Audio504082.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev483435.app943993"));
                        Audio504082.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio504082.this.pendingType = -1;
                        Audio504082.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio504082.this.pendingType = -1;
                Audio504082.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * With storage permission granted the sound is set straight away; otherwise the permission is
     * requested with the type as request code, after a rationale dialog when the platform asks for
     * one.
     */
    private void requestSoundPermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        // Without the storage permission, the request is made and
        // onRequestPermissionsResult carries on with the saved index.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev483435.app943993.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio504082.this.pendingType = -1;
                                Audio504082.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio504082.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio504082.this.pendingType);
                                return;
                            default:
                                Audio504082.this.pendingType = -1;
                                Audio504082.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio504082.this.pendingType = -1;
                        Audio504082.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }
        // Type 1 maps to ringtone, 2 to notification and 3 to alarm; any other type does nothing
        // but still clears the pending request.
        switch (type) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the button constant.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Moves the playlist cursor, then starts playback only if the adapter has an item at that
     * position and a service exists; the service gets this playlist and the track index.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev483435.app943993.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The cached title view is dropped so updatePlaybackUi writes the new track's title.
            this.trackTitleView = null;
            // Without a bound service the same intent is used to bind, and onServiceConnected
            // syncs the UI instead.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Looks the seek bar up again, then shows either the idle state, when there is no service or
     * it plays another playlist, or the service's duration, position and title; polling starts
     * only while playing.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(com.mivorio.dev483435.app943993.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev483435.app943993.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service text replaces the title only when no view is cached, no title is
                // set, or the title shows the no-track string, so an error or status text already
                // shown is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(com.mivorio.dev483435.app943993.R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String currentTime = "0:00";
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
                String totalTime = "0:00";
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                setTotalTime(totalTime);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is attached again on every call; user drags seek only while this
            // playlist is playing, but the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio504082.this.audioService != null) {
                        if (Audio504082.this.isPlayingCurrentPlaylist()) {
                            Audio504082.this.audioService.seekTo(progress);
                        }
                        Audio504082.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * statusText is recorded even without a view, so the text can be saved and restored later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.mivorio.dev483435.app943993.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.mivorio.dev483435.app943993.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.mivorio.dev483435.app943993.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Pause is shown only when the caller says playing and the service plays this playlist; play
     * is shown in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev483435.app943993.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev483435.app943993.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives stream status for the info dialog: pending state is cleared at once and the dialog
     * work is posted to the main thread, closing the progress dialog and opening dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio504082.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity; for a stream "Radio X"
                    // playing "Song Y" the title becomes "Radio X", two line separators, then
                    // "Song Y".
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio504082.this.trackTitle = audioItem.title;
                        Audio504082.this.trackShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        Audio504082.this.trackTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title;
                        // Status line reads online when status is non-zero, followed by lines for
                        // current and unique listeners, peak, maximum and bitrate.
                        Audio504082.this.trackShoutcast = Audio504082.this.getString(shoutcastInfo.status != 0 ? com.mivorio.dev483435.app943993.R.string.metadata_status_online : com.mivorio.dev483435.app943993.R.string.metadata_status_offline) + lineSeparator + Audio504082.this.getString(com.mivorio.dev483435.app943993.R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator + Audio504082.this.getString(com.mivorio.dev483435.app943993.R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator + Audio504082.this.getString(com.mivorio.dev483435.app943993.R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator + Audio504082.this.getString(com.mivorio.dev483435.app943993.R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    }
                    Audio504082.this.trackArtist = "";
                    Audio504082.this.trackAlbum = "";
                    Audio504082.this.trackYear = "";
                    Audio504082.this.trackDescription = audioItem.description;
                    Audio504082.this.trackInfoScrollY = 0;
                    Audio504082.this.showingTrackInfo = true;
                    Audio504082.this.showDialog(2);
                    Audio504082.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or the URL that last failed.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cache path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Activity whose playlist, services and cache entries are reconciled; it must be set
         * before the task runs, since doInBackground dereferences it.
         */
        Audio504082 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist until done or cancelled; returns whether any cache entry was written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoQueueEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone; a DOWNLOADED state without the flag is flagged when the
                                // file exists, otherwise reset to NONE. A downloaded item with
                                // caching disabled, for example, is unflagged and marks the pass
                                // as changed.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This reads the state held by cacheItem, which was fetched before
                                // the setFlagged or setStatus calls above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-queue on, a QUEUED downloadable non-live item is
                                // queued again; a PLAYING or STREAMING mark on any item that is
                                // not the service's current track becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and DOWNLOADED state are
                    // reconciled.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev483435.app943993.R.layout.audio_main);
    }

    /**
     * The shared test behind most UI updates: true only when the service exists, this screen has a
     * playlist, and the service plays the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void clearProgress() {
        // The seek bar may have been dropped in onStop, so it is looked up again before being
        // reset.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.mivorio.dev483435.app943993.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Builds the listening-to sentence for an item: without a title the URI alone; with one, the
     * title followed by the non-empty artist, album and year in parentheses, then the URI for
     * remote items. Title "Song", artist "Band", album "Live" gives "Song (Band, Live)". An empty
     * result returns "" instead of the sentence.
     */
    private String describeItem(AudioItem audioItem) {
        String text;
        boolean hasArtist;
        boolean hasAlbum;
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                result = (uri == null || uri.length() <= 0) ? "" : audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    text = title + ")";
                } else {
                    text = title;
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    result = text + audioItem.uri;
                } else {
                    result = text;
                }
            }
        }
        return result.length() == 0 ? "" : getString(com.mivorio.dev483435.app943993.R.string.listening_to, result);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device counts as having telephony. PHONE_TYPE_NONE
        // means it has none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone has telephony; each failure ends in a toast.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        AudioItem audioItem;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.mivorio.dev483435.app943993.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on devices without telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev483435.app943993.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev483435.app943993.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev483435.app943993.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev483435.app943993.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev483435.app943993.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.mivorio.dev483435.app943993.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Empty messages are skipped; the toast is made once and its text replaced for each later
     * message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Label for a RingtoneManager sound type used in error toasts; any value other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.mivorio.dev483435.app943993.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.mivorio.dev483435.app943993.R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.mivorio.dev483435.app943993.R.string.alarm_sound);
        }
    }

    /**
     * Callback for the live-stream status fetch; a result goes to showTrackInfo for the item
     * captured at creation.
     */
    static final class StreamInfoListener implements HtmlInfoTask.ItemListener {
        final Audio504082 owner;
        final AudioItem item;

        StreamInfoListener(Audio504082 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
            owner.showTrackInfo(item, shoutcastInfo);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only these two codes store the url; any other code is dropped.
            if (errorCode == HtmlInfoTask.ERROR_NO_STATUS_PAGE || errorCode == HtmlInfoTask.ERROR_NOT_STATUS_PAGE)
                owner.lastFailedUrl = url;
        }
    }

    /**
     * Callback for asset and remote file info: closes the progress dialog and fills the fields
     * from the tags, or with empty texts when trackInfo is null, then opens dialog 2 directly
     * without posting.
     */
    static final class FileInfoListener implements TrackInfoListener {
        final Audio504082 owner;
        final AudioItem item;

        FileInfoListener(Audio504082 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.pendingTask = null;
            owner.trackTitle = item.title;

            if (trackInfo != null) {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackYear = trackInfo.year;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }

            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingItem = null;
            owner.showDialog(2);
        }
    }

    /**
     * Posted for a live stream whose status page failed before: shows the title and description
     * only.
     */
    static final class TitleOnlyInfo implements Runnable {
        final Audio504082 owner;
        final AudioItem item;

        TitleOnlyInfo(Audio504082 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.pendingTask = null;
            owner.pendingItem = null;
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when the asset could not be opened: closes the progress dialog and shows a failure
     * toast.
     */
    static final class TrackInfoFailed implements Runnable {
        final Audio504082 owner;

        TrackInfoFailed(Audio504082 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, com.mivorio.dev483435.app943993.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
