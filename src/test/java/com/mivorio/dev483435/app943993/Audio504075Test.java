/*
 * Drives Audio504075 under Robolectric and checks its behaviour. A ScreenHost launches the screen,
 * runs the audio and other services, and advances the clock. The screen's view tree and the host's
 * AudioService are then inspected. start() records the controller and screen, so tests can rotate
 * or restart the screen and tearDown can destroy it. The helpers click, option and pick call the
 * screen's own handlers and then settle the host, so posted work and service callbacks finish
 * before anything is asserted. Tests that need a particular track list write a playlist file with
 * savePlaylist before start(). Each track-info test opens the dialog with openTrackInfo, waits on
 * showingTrackInfo and closes it with closeTrackInfo.
 */
package com.mivorio.dev483435.app943993;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The jobs of Audio504075, through the screen as the host drives it: launched, tapped, its menus
 * and context menu picked, rotated, with the services run by {@link ScreenHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio504075Test
{
    /**
     * Used as the playlist id when a test saves a playlist, and expected back as PLAYLIST_ID in
     * the download's autoplay intent.
     */
    private static final String ID = Audio504075.class.getName();
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own host and
     * its own service state.
     */
    private final ScreenHost host = new ScreenHost();
    /**
     * Both are set by start(); a second start() in the same test replaces them, and tearDown then
     * acts on the latest pair.
     */
    private ActivityController<Audio504075> controller;
    private Audio504075 screen;
    /**
     * Only the track-info test opens a server; in every other test it stays null, which is why
     * tearDown checks for it.
     */
    private HttpServer server;

    @After
    public void tearDown()
    {
        // stop(0) closes the server at once, without waiting for exchanges still in flight.
        if (server != null)
            server.stop(0);
        // A screen left running would still get the next test's broadcasts.
        if (screen != null && !screen.isDestroyed())
            controller.pause().stop().destroy();
    }

    /**
     * Keeps the controller so tests can call recreate(), pause().stop().destroy() or
     * restart().resume() on the same screen.
     */
    private Audio504075 start(Intent intent)
    {
        controller = host.launch(Audio504075.class, intent);
        return screen = controller.get();
    }

    private View view(int id)
    {
        return screen.findViewById(id);
    }

    private int rowState(int row)
    {
        // Returns the resource id the row's state image was built from, so the test can compare it
        // with R.drawable.row_playing, row_paused or row_idle.
        return shadowOf(((ImageView) ScreenHost.row(screen, row).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id)
    {
        // Looks the id up from the decor view, so it finds any view in the window.
        return ScreenHost.text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id)
    {
        view(id).performClick();
        // Without settling, the service's state changes and the screen's redraw would not yet have
        // run when the test asserts.
        host.settle();
    }

    private boolean option(int id)
    {
        // The boolean the screen returns is kept; tests assert it is true for stop, share and
        // goto_current_track.
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
        return handled;
    }

    /** A context-menu entry picked on a row, as the host reports it: group = action, id = row. */
    private void pick(int group, int row)
    {
        // The item's id carries the row index and its group carries the action number; for
        // example, pick(15, 2) makes row 2, "Low Hum", the current track.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    /** Long press on a row, then its first entry (track info). */
    private void openTrackInfo(int row)
    {
        // Builds the menu the same way a long press would, from the row view's own context-menu
        // callback.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenHost.row(screen, row).createContextMenu(menu);
        // Checking the first entry's title makes a reordered menu fail here, rather than open some
        // other action.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        // This only starts the lookup; callers then await showingTrackInfo, or settle when no
        // dialog is expected.
        screen.onContextItemSelected(menu.getItem(0));
    }

    private void closeTrackInfo()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the dismissal run, so the screen has cleared showingTrackInfo before the
        // assertion.
        host.settle();
        assertFalse(screen.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it, Android on every show
        screen.removeDialog(Audio504075.DIALOG_TRACK_INFO);
    }

    private Menu optionsMenu()
    {
        // Create and then prepare, as Android does; checked and visible states set during prepare
        // (such as shuffle_mode_on) exist only after both calls.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String infoText(int id)
    {
        // trackInfoView is filled in only once the dialog has been shown, so callers read it after
        // the await.
        return ScreenHost.text(screen.trackInfoView, id);
    }

    /** The playlist a test hands the app: the screen loads it instead of expanding the arrays. */
    private void savePlaylist(String[] files, String[] titles, String[] types) throws Exception
    {
        // The folder "Audio504075/playlist_943993_483435_504075" and the empty third array go into
        // the expander, and the result is built into a Playlist.
        Playlist playlist = new Playlist.PlaylistExpander(ID, "Audio504075/playlist_943993_483435_504075")
                .expand(files, titles, new String[0], types).build();
        // The file is written through host.app under "Audio504075_playlist.json", the name the
        // test relies on the screen reading at start.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio504075_playlist.json");
    }

    @Test
    public void startShowsTheArraysTracksTheControlsTheTitleAndRefresh()
    {
        // The ACTION_MAIN intent matches a launch from the launcher, and it carries no
        // AutoPlayTrack extra.
        start(new Intent(Intent.ACTION_MAIN));

        assertEquals("Playlist One", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // the podcast feed's placeholder address gives no episodes; the other five entries stay
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Morning Chime", ScreenHost.text(ScreenHost.row(screen, 0), R.id.row_title));
        // Row 4 is the last of the five entries that stay.
        assertEquals("Remote Sample", ScreenHost.text(ScreenHost.row(screen, 4), R.id.row_title));
        // Nothing plays yet, so the title is the placeholder and the total time is zero.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // With no track selected, the menu offers refresh but no share.
        Menu menu = optionsMenu();
        assertNotNull(menu.findItem(R.id.refresh));
        assertNull(menu.findItem(R.id.share));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt()
    {
        // A bare intent: nothing plays until a row is tapped.
        start(new Intent());
        ScreenHost.row(screen, 1).performClick();
        host.settle();

        // host.audio is the service the host runs, so playback state is read directly from it
        // rather than from the screen.
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Evening Bell", text(R.id.track_title));
        // The track's length, about three seconds, is shown as m:ss.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(ScreenHost.row(screen, 1).isActivated());
        assertEquals(R.drawable.row_playing, rowState(1));
        assertEquals(R.drawable.row_idle, rowState(0));
        // Moving the clock on by 1000 ms advances the position, shown as "0:01".
        host.waitFor(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(R.drawable.row_paused, rowState(1));
        host.waitFor(500);
        // Half a second into a pause, the current time is hidden.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        // Next moves from row 1 to row 2, "Low Hum"; prev returns to row 1.
        click(R.id.next);
        assertEquals("Low Hum", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Bell", host.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the listener directly with fromUser true and 2000 ms: the service seeks to 2000
        // and the label reads "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, host.audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stop resets the position to "0:00" and brings back the play button.
        assertTrue(option(R.id.stop));
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuOutliveARestart()
    {
        start(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each tap moves repeat one step: the first tap gives ONE_TRACK, the second gives all
        // tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // The menu entries then set the modes directly: repeat off, shuffle off and back on, and
        // repeat single.
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        option(R.id.shuffle_mode_off);
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);

        // Destroys this screen and launches a new one, so the checks below can only pass if the
        // modes were kept outside the screen instance.
        controller.pause().stop().destroy();
        start(new Intent());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
        // After a tap the service reports the restored modes: ONE_TRACK and SHUFFLE.
        ScreenHost.row(screen, 0).performClick();
        host.settle();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio.getPlaybackOrder());
    }

    @Test
    public void gotoCurrentRefreshAndRotationKeepingTrackInfoAndListPosition() throws Exception
    {
        // Twenty copies of one asset make the list long enough to scroll row 12 to the top.
        String[] files = new String[20], titles = new String[20], types = new String[20];
        for (int i = 0; i < 20; i++)
        {
            files[i] = "morning_chime.wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        savePlaylist(files, titles, types);
        start(new Intent());
        assertEquals(20, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());

        // With nothing playing, goto still reports the option as handled and only shows a toast.
        assertTrue(option(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        ((LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager()).scrollToPositionWithOffset(12, 0);
        // Settling lays out the scrolled list before row 12's context menu is built.
        host.settle();
        openTrackInfo(12);
        // host.await keeps running queued work until the lookup has shown the dialog.
        host.await(() -> screen.showingTrackInfo);
        assertEquals("Track 12", infoText(R.id.title_text));

        // recreate() stands for a rotation: the old screen is destroyed, so the reference has to
        // be taken again from the controller.
        controller.recreate();
        host.settle();
        screen = controller.get();
        // The flag comes back from the screen's saved state.
        assertTrue(screen.showingTrackInfo);
        // Robolectric's activity keeps no managed dialogs across a recreate; the host shows the
        // one Android would restore, which the screen fills from its saved state
        screen.showDialog(Audio504075.DIALOG_TRACK_INFO);
        assertEquals("Track 12", infoText(R.id.title_text));
        // The list's scroll position also survives: row 12 is still the first fully visible item.
        assertEquals(12, ((LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Uses the MenuItem taken from the real menu, because the screen puts an action view on
        // that item while refreshing and removes it when done.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        // After refresh the list holds the five entries from the arrays again, not the twenty
        // saved ones.
        assertEquals(5, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void rotatedWhileAnAssetsInfoIsReadTheRestoredLookupShowsIt() throws Exception
    {
        start(new Intent());
        // the lookup is still running when the screen turns
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        openTrackInfo(0);
        controller.recreate();
        screen = controller.get();
        // Android restores the progress dialog before the playlist has loaded again
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.showDialog(Audio504075.DIALOG_PROGRESS);
        host.await(() -> screen.showingTrackInfo);
        // The restored lookup is still for row 0, "Morning Chime".
        assertEquals("Morning Chime", infoText(R.id.title_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAFilesTagsOrTheFailure() throws Exception
    {
        // Binding to port 0 takes any free loopback port; the port in use is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body's comma-separated fields map onto the assertion below: 12 listeners, 1
            // (up), peak 40, max 100, 9 unique, 128 kbps, and the rest, "Song, with comma", as the
            // title, comma and all.
            byte[] page = "<html><body>12,1,40,100,9,128,Song, with comma</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(page);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The shadow retriever returns these tags only for a data source equal to this URL with
        // empty headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Three entries follow. The first is a live stream at base + "/;", whose status is fetched
        // from the only path the server answers, /7.html. The second is a remote file with tags,
        // and the third is an asset named missing.wav.
        savePlaylist(new String[]{base + "/;", base + "/song.mp3", "missing.wav"}, new String[]{"Radio", "Song", "Missing"},
                new String[]{"live_stream", "remote_file", "asset"});
        start(new Intent());

        openTrackInfo(0);
        host.await(() -> screen.showingTrackInfo);
        // The stream's title block is the item title, a blank line, then the song title from the
        // status page.
        assertEquals("Radio\n\nSong, with comma", infoText(R.id.title_text));
        assertEquals("Stream is up\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", infoText(R.id.shoutcast_text));
        // The stream has no artist tag, so its artist line is hidden.
        assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.artist_text).getVisibility());
        closeTrackInfo();

        openTrackInfo(1);
        host.await(() -> screen.showingTrackInfo);
        assertEquals("Song", infoText(R.id.title_text));
        assertEquals("Some Artist", infoText(R.id.artist_text));
        assertEquals("1999", infoText(R.id.year_text));
        assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();

        // No dialog is expected for the missing asset, so the test settles instead of awaiting.
        openTrackInfo(2);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
    }

    private Intent nextStarted(String action)
    {
        // Takes the oldest start the host has recorded; it throws if nothing was started.
        Intent intent = host.started.remove(0);
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void handlersTheConfigurationLeavesOutOfTheMenusWorkWhenCalled() throws Exception
    {
        // The four flags are set true by reflection, so the handlers behind them run as though the
        // configuration had enabled them.
        start(new Intent());
        for (String flag : new String[]{"canRingtone", "canNotificationSound", "canAlarmSound", "canShare"})
        {
            Field field = Audio504075.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(screen, true);
        }
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With the settings op errored, the ringtone handler first has to ask for the settings
        // permission.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // External storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The prefix shared by SetRingtoneService's extra keys.
        String ringtone = "com.mivorio.dev483435.app943993.SetRingtoneService.";

        // ringtone: asked to allow settings, the system's settings screen, the storage permission
        pick(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the prompt opens the system's settings screen for result.
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The permission is granted before the result arrives, so the screen's check after the
        // result finds it allowed.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The screen then asks for the storage permission, and only that one.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Result 0 equals PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.settle();
        // Only after both grants is the ringtone service started, carrying the type, this screen's
        // folder and the item.
        Intent set = host.started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(ringtone + "RINGTONE_TYPE", 0));
        assertEquals("Audio504075", set.getStringExtra(ringtone + "AUDIO_FOLDER"));
        assertEquals("morning_chime.wav", ((AudioItem) set.getParcelableExtra(ringtone + "AUDIO_ITEM")).uri);
        // both permissions held now: straight to the service
        pick(2, 1);
        // No prompt comes up this time, so the start is recorded at once.
        set = host.started.remove(0);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(ringtone + "RINGTONE_TYPE", 0));
        assertEquals("Evening Bell", ((AudioItem) set.getParcelableExtra(ringtone + "AUDIO_ITEM")).title);
        // Row 3 is a live stream: the handler only shows a toast.
        pick(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // No service was started for the live stream.
        assertTrue(host.started.isEmpty());

        // Share from the context menu names row 0's track.
        pick(4, 0);
        assertEquals("Listening to Morning Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        ScreenHost.row(screen, 1).performClick();
        host.settle();
        // The menu's share names the track now playing.
        assertTrue(option(R.id.share));
        assertEquals("Listening to Evening Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 15 plays row 2; after a second, 18 brings the position back under 100 ms; 16
        // pauses, then 17 stops.
        pick(15, 2);
        assertEquals("Low Hum", host.audio.getCurrentItem().title);
        host.waitFor(1000);
        pick(18, 2);
        assertTrue(host.audio.getCurrentPosition() < 100);
        pick(16, 2);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        pick(17, 2);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());

        // Prefixes for AudioCache's action names and for the app's extra keys.
        String cache = "com.mivorio.dev483435.app943993.AudioCache.action.", extra = "com.mivorio.dev483435.app943993.extra.";
        String remote = "https://files.example.invalid/audio/sample.mp3";
        // Row 4 is the remote sample. The download asks to autoplay, and its PendingIntent carries
        // track 4 of this playlist.
        pick(11, 4);
        Intent download = nextStarted(cache + "DOWNLOAD");
        assertEquals(remote, download.getStringExtra(extra + "FROM_URI"));
        assertTrue(download.getBooleanExtra(extra + "AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(extra + "AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(4, play.getIntExtra(extra + "TRACK_INDEX", -1));
        assertEquals(ID, play.getStringExtra(extra + "PLAYLIST_ID"));
        // Group 12 downloads without autoplay.
        pick(12, 4);
        assertFalse(nextStarted(cache + "DOWNLOAD").getBooleanExtra(extra + "AUTOPLAY", true));
        // unqueue needs the cache service bound, which the screens never bind
        pick(13, 4);
        // Group 13 started nothing.
        assertTrue(host.started.isEmpty());
        // Group 19 sends a DELETE for the same remote address.
        pick(19, 4);
        assertEquals(remote, nextStarted(cache + "DELETE").getStringExtra(extra + "FROM_URI"));
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnce()
    {
        // AutoPlayTrack 2 plays row 2, "Low Hum", as soon as the screen starts.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Low Hum", host.audio.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

        click(R.id.pause);
        // Stopping and restarting must not play again: the state stays paused on the same track.
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals("Low Hum", host.audio.getCurrentItem().title);
    }
}
