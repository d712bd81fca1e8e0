/*
 * Drives the three playlist managers and AudioService under Robolectric, with the shadow media
 * player reporting a 10 second length and no preparation delay for every source. runManager builds
 * a fresh IntentService per call and pauses its worker looper, so all intents are queued before
 * any is handled; then it idles the worker and the main looper and destroys the service.
 * AudioService uses one controller per test, driven by command, which starts an action with a
 * track index and idles the main looper so state broadcasts arrive. A local receiver records the
 * manager and playback broadcasts, and last returns the latest one.
 */
package com.mivorio.dev483435.app943993;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs of the playlist managers and AudioService, each started as Android starts it: the test
 * hands each intent to its service and idles the loopers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersAndPlaybackTest
{
    static final String P = "com.mivorio.dev483435.app943993.";
    /**
     * Prefix of the extras shared by all three managers; the actions and broadcasts carry a
     * per-screen prefix.
     */
    static final String E = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Set by startAudio and destroyed in tearDown if the test started one.
     */
    private ServiceController<AudioService> audio;

    @Before
    public void setUp()
    {
        // MediaInfo(10000, 0) gives every source a 10000 ms duration and 0 ms preparation, so play
        // reaches Playing in one idle and a track ends after 10000 ms of clock time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Each screen's manager broadcasts under its own prefix, so all three are listed.
        for (String screen : new String[]{"Audio504075", "Audio504082", "Audio504085"})
        {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
        }

        for (String b : new String[]{"STATE_CHANGED", "PAUSED", "ERROR"})
            filter.addAction(P + "broadcast." + b);

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        if (audio != null)
            audio.destroy();
    }

    /**
     * Builds count tracks named Track i and About i of one type; the id is given and the name is
     * fixed.
     */
    static Playlist playlist(String id, AudioItem.Type type, int count)
    {
        List<AudioItem> items = new ArrayList<>();

        for (int i = 0; i < count; i++)
            items.add(new AudioItem("http://127.0.0.1:9/track" + i + ".mp3", "Track " + i, "About " + i, type));

        Playlist playlist = new Playlist(items);
        playlist.id = id;
        playlist.name = "Audio504075/playlist";
        return playlist;
    }

    /** Starts each intent on a fresh manager, then lets its worker and the main looper run. */
    private void runManager(Class<? extends IntentService> manager, Intent... intents)
    {
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        // IntentService's worker looper, read by reflection and paused so every intent below is
        // queued before the first one is handled.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();

        // Start ids run from 1 in the order the intents are given.
        for (int i = 0; i < intents.length; i++)
            controller.withIntent(intents[i]).startCommand(0, i + 1);

        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying after each call means the next runManager gets a new instance.
        controller.destroy();
    }

    private Intent last()
    {
        // Throws if nothing has been received yet.
        return received.get(received.size() - 1);
    }

    private AudioService startAudio(Playlist playlist)
    {
        audio = Robolectric.buildService(AudioService.class).create();
        // The playlist may be null, for tests that load one later.
        audio.get().setPlaylist(playlist);
        return audio.get();
    }

    private void command(String action, int index)
    {
        // Index -1 is passed for commands that take no track.
        audio.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachManagerExpandsSavesLoadsAndCancels() throws Exception
    {
        // One AudioService serves all three managers, so each expand can be checked for swapping
        // the list the service plays.
        AudioService service = startAudio(null);

        for (Class<? extends IntentService> manager : Arrays.asList(Audio504075_PlaylistManager.class, Audio504082_PlaylistManager.class, Audio504085_PlaylistManager.class))
        {
            // For example Audio504082_PlaylistManager gives screen Audio504082, prefix P +
            // "Audio504082.PlaylistManager." and file Audio504082_playlist.json.
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            String prefix = P + screen + ".PlaylistManager.";
            String file = screen + "_playlist.json";
            // An empty playlist whose id the expanded one must keep; it becomes both the manager's
            // current list and the service's list.
            Playlist seed = playlist(P + screen, AudioItem.Type.ASSET, 0);
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, seed));
            service.setPlaylist(seed);

            // SAVE_AFTER_EXPANDING makes the expand end with PLAYLIST_SAVED and leave the file on
            // disk.
            Intent expand = new Intent(prefix + "action.EXPAND").putExtra(E + "FILENAME", file).putExtra(E + "SAVE_AFTER_EXPANDING", true);

            // A framework string array stands in for the four track arrays: the shipped ones name a
            // podcast feed at a placeholder address, which a test must not reach.
            for (String array : new String[]{"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"})
                expand.putExtra(E + array, android.R.array.emailAddressTypes);

            runManager(manager, expand);
            Playlist expanded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
            assertEquals(app.getResources().getStringArray(android.R.array.emailAddressTypes).length, expanded.size());
            assertEquals(seed.id, expanded.id);
            // the service that held the list plays from the expanded one
            assertTrue(expanded == service.getPlaylist());
            assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
            assertTrue(app.getFileStreamPath(file).isFile());

            received.clear();
            // A plain save broadcasts PLAYLIST_SAVED and records SAVED in the manager's shared
            // preferences.
            runManager(manager, new Intent(prefix + "action.SAVE").putExtra(E + "FILENAME", file));
            assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
            assertEquals("SAVED", app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null));

            // The reload must reproduce the expanded tracks; index 2 is compared as a sample.
            runManager(manager, new Intent(prefix + "action.LOAD").putExtra(E + "FILENAME", file).putExtra(E + "MAX_AGE_MILLISECS", 0L));
            assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
            Playlist loaded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
            assertEquals(expanded.getUri(2), loaded.getUri(2));
            assertEquals("FRESH", app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null));

            // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty file gives
            // ERROR_LOADING.
            runManager(manager, new Intent(prefix + "action.LOAD").putExtra(E + "FILENAME", "missing.json"));
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals("NOT_FOUND", last().getStringExtra(E + "STATUS"));
            app.openFileOutput("empty.json", 0).close();
            runManager(manager, new Intent(prefix + "action.LOAD").putExtra(E + "FILENAME", "empty.json"));
            assertEquals("ERROR_LOADING", last().getStringExtra(E + "STATUS"));

            // An empty file name is reported through the ERROR broadcast rather than NOT_LOADED.
            runManager(manager, new Intent(prefix + "action.LOAD").putExtra(E + "FILENAME", ""));
            assertEquals(prefix + "broadcast.ERROR", last().getAction());
            assertEquals("ERROR_LOADING", last().getStringExtra(E + "STATUS"));

            received.clear();
            // LOAD and CANCEL are queued together on the paused worker: only one broadcast comes,
            // CANCELLED_LOADING, and the current playlist stays the same instance.
            runManager(manager, new Intent(prefix + "action.LOAD").putExtra(E + "FILENAME", file), new Intent(prefix + "action.CANCEL"));
            assertEquals(1, received.size());
            assertEquals("CANCELLED_LOADING", last().getStringExtra(E + "STATUS"));
            assertTrue(loaded == ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist"));
        }
    }

    @Test
    public void playPauseResumeNextPreviousSeekStop()
    {
        AudioService service = startAudio(playlist("list", AudioItem.Type.REMOTE_FILE, 3));

        // Plays track 1: the first state broadcast is Preparing and the latest is Playing.
        command(P + "audio.action.PLAY", 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(Arrays.asList("Preparing", "Playing"), Arrays.asList(received.get(0).getStringExtra(P + "extra.STATE"), last().getStringExtra(P + "extra.STATE")));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(10000, service.getDuration());
        // A remote file counts as streaming.
        assertTrue(service.isStreaming());
        // The shadow player's position follows the looper clock, so idling 1000 ms puts it at
        // 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, service.getCurrentPosition());

        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play after pause resumes where it stopped instead of restarting.
        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getCurrentPosition());

        // Next moves from 1 to 2, then two previous commands step back to 0.
        command(service.getNextAction(), -1);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        command(service.getPreviousAction(), -1);
        command(service.getPreviousAction(), -1);
        assertEquals("Track 0", service.getCurrentItem().title);

        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition());

        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1 and records the stopped state on the playlist.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void trackEndAdvancesByRepeatModeAndOrder()
    {
        AudioService service = startAudio(playlist("list", AudioItem.Type.REMOTE_FILE, 4));
        Playlist list = service.getPlaylist();

        // Each idleFor of 10050 ms runs just past the 10000 ms track length, so exactly one track
        // ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10050));
        // ONE_TRACK replays track 3 instead of moving on.
        assertEquals(3, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10050));
        // ALL_TRACKS wraps from the last index, 3, back to 0.
        assertEquals(0, list.getCurrentIndex());

        // With repeat off and a shuffled order, four track ends must visit all four indices once
        // and then stop playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<>();

        for (int i = 0; i < 4; i++)
        {
            played.add(list.getCurrentIndex());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10050));
        }

        assertEquals(4, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void liveStreamHasNoDurationAndCachedFilePlaysFromTheCache() throws Exception
    {
        Playlist list = playlist("list", AudioItem.Type.REMOTE_FILE, 2);
        list.getItem(1).type = AudioItem.Type.LIVE_STREAM;
        File dir = app.getCacheDir();
        // Points the cache folder at the app's cache dir and registers the map under
        // audio_cache.dat, so AudioService finds track 0 as a cached file.
        AudioCacheMap.directory = dir.getPath();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(list.getUri(0), "track0.mp3");
        map.setFlagged(list.getUri(0), true);
        assertTrue(new File(dir, "track0.mp3").createNewFile());
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        AudioService service = startAudio(list);

        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        command(service.getPauseAction(), -1);
        // Pausing a cached track writes the 3000 ms position into its cache entry's progress.
        assertEquals(3000, map.getItem(list.getUri(0)).progress);

        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // The live stream streams and has no duration, reported as -1.
        assertEquals(-1, service.getDuration());
        // Clears the static map so later tests do not find this cache.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void assetPlaysFromThePlaylistFolderWithANotificationThatReopensTheScreen()
    {
        // Builds the Audio504075 playlist from its resource arrays, with its asset folder as path
        // and the screen's class as id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio504075_track_files,
                R.array.Audio504075_track_titles, R.array.Audio504075_track_descriptions, R.array.Audio504075_track_types);
        builder.path = "Audio504075/playlist_943993_483435_504075";
        builder.id = Audio504075.class.getName();
        AudioService service = startAudio(builder.build());

        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // An asset plays from the app, not as a stream.
        assertFalse(service.isStreaming());
        assertEquals(10000, service.getDuration());

        // The foreground notification's content intent reopens Audio504075 and marks that it came
        // from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio504075.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void interstitialPausesAndResumesOnlyTheSameItem()
    {
        AudioService service = startAudio(playlist("list", AudioItem.Type.REMOTE_FILE, 2));
        command(service.getPlayAction(), 0);

        // PAUSE_IF_PLAYING pauses and broadcasts PAUSED with the item that was playing.
        command(P + "audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        assertEquals(P + "broadcast.PAUSED", last().getAction());
        AudioItem paused = last().getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals(service.getCurrentItem().uri, paused.uri);

        Intent other = new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(P + "extra.AUDIO_ITEM", service.getPlaylist().getItem(1));
        // PLAY_IF_PAUSED with a different item leaves playback paused.
        audio.withIntent(other).startCommand(0, 2);
        assertTrue(service.isPaused());

        audio.withIntent(new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(P + "extra.AUDIO_ITEM", paused)).startCommand(0, 3);
        assertTrue(service.isPlaying());

        command(service.getStopAction(), -1);
        // After stop, PLAY_IF_PAUSED with the paused item no longer starts playback.
        audio.withIntent(new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(P + "extra.AUDIO_ITEM", paused)).startCommand(0, 4);
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayLoadsTheSavedPlaylistFirst() throws Exception
    {
        // Saves a three-track playlist under the Audio504085 id, then starts the service with no
        // playlist.
        Playlist saved = playlist(P + "Audio504085", AudioItem.Type.REMOTE_FILE, 3);
        new Playlist.PlaylistLoader(saved).save(app, "Audio504085_playlist.json");
        AudioService service = startAudio(null);

        Intent load = Audio504085_PlaylistManager.createLoadIntent(app, "Audio504085_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio504085_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service has no list with that id, so instead of playing it sends the load pending
        // intent and keeps its playlist null.
        audio.withIntent(play).startCommand(0, 1);
        assertNull(service.getPlaylist());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Running the load on the manager gives the service the loaded list, and it then plays the
        // requested track 2.
        runManager(Audio504085_PlaylistManager.class, started);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(service.getPlaylist());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
