/*
 * Runs the jobs tested for Audio504075 against Audio504082 and Audio504085. Each row of screens()
 * supplies a screen class, its folder name, its title and its first two row titles. Because the
 * screen is held only as an Activity, its private members are read or set by reflection through
 * field() and allow(). Dialogs are shown or removed by their int ids. As in the single-screen
 * test, every helper calls the screen's own handler and then settles the host. tearDown destroys
 * any screen still alive, and closes the loopback server when a test opened one.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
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
import java.util.Collection;
import java.util.HashMap;

/**
 * The jobs of Audio504082 and Audio504085, the variants of Audio504075, through each screen as the
 * host drives it, with the services run by {@link ScreenHost}. Each test covers a job of
 * Audio504075Test on these screens' own code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio504082And504085Test
{
    /**
     * Each run is labelled by column 1, so a failure is reported as Audio504082 or Audio504085.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens()
    {
        // The columns are the class, the folder name, the title, row 0's title and row 1's title,
        // in the constructor's order.
        return Arrays.asList(new Object[][]{
                {Audio504082.class, "Audio504082", "Playlist Two", "Two Bells", "Soft Pulse"},
                {Audio504085.class, "Audio504085", "Playlist Three", "Rising Sweep", "Three Beeps"}});
    }

    /**
     * The screen class is known only at run time, so it is kept to launch the screen and to look
     * up its fields.
     */
    private final Class<? extends Activity> type;
    private final String name, title, first, second;
    /**
     * A new instance, and with it a new host, for each test and each parameter row.
     */
    private final ScreenHost host = new ScreenHost();
    /**
     * Both are set by start(); a second start() replaces them, and tearDown then acts on the
     * latest pair.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private HttpServer server;

    public Audio504082And504085Test(Class<? extends Activity> type, String name, String title, String first, String second)
    {
        this.type = type;
        this.name = name;
        this.title = title;
        this.first = first;
        this.second = second;
    }

    @After
    public void tearDown()
    {
        // Only the track-info test sets server; elsewhere it is null.
        if (server != null)
            server.stop(0);
        // A screen left running would still get the next test's broadcasts.
        if (screen != null && !screen.isDestroyed())
            controller.pause().stop().destroy();
    }

    private Activity start(Intent intent)
    {
        // Launches the parameter's class through the host with the given intent.
        controller = host.launch(type, intent);
        return screen = controller.get();
    }

    private View view(int id)
    {
        return screen.findViewById(id);
    }

    private String text(int id)
    {
        return ScreenHost.text(screen.getWindow().getDecorView(), id);
    }

    private String rowTitle(int row)
    {
        return ScreenHost.text(ScreenHost.row(screen, row), R.id.row_title);
    }

    /** The row marked current, or -1. */
    private int currentRow()
    {
        // Scans every adapter position; it returns the first activated row, or -1 when no row is
        // activated, for example before any next.
        for (int i = 0; i < rows(); i++)
        {
            if (ScreenHost.row(screen, i).isActivated())
                return i;
        }
        return -1;
    }

    private int rows()
    {
        // The adapter's count, so rows still being loaded are not counted.
        return ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount();
    }

    private void click(int id)
    {
        view(id).performClick();
        host.settle();
    }

    private boolean option(int id)
    {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
        return handled;
    }

    /** A context-menu entry picked on a row, as the host reports it: group = action, id = row. */
    private void pick(int group, int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private void openTrackInfo(int row)
    {
        // The first entry is taken to be track info, as the single-screen test checks by title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenHost.row(screen, row).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
    }

    private Object field(String field) throws ReflectiveOperationException
    {
        // getDeclaredField searches only the concrete class, so a field declared in a superclass
        // would throw NoSuchFieldException.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(screen);
    }

    private boolean showingTrackInfo()
    {
        try
        {
            // The checked exception is turned into an AssertionError, so the method can be passed
            // as this::showingTrackInfo to host.await.
            return (Boolean) field("showingTrackInfo");
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private Menu optionsMenu()
    {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String infoText(int id) throws ReflectiveOperationException
    {
        // Reads the content view the screen keeps for its track-info dialog.
        return ScreenHost.text((View) field("trackInfoView"), id);
    }

    /** OK on the track-info dialog; Robolectric prepares a managed dialog only when it creates it. */
    private void closeTrackInfo()
    {
        confirm();
        assertFalse(showingTrackInfo());
        // Removing dialog 2 makes the next open build and fill a new dialog.
        screen.removeDialog(2);
    }

    /** OK on the dialog that is up. */
    private void confirm()
    {
        // Clicks OK on every shown AlertDialog that is still showing; when none is showing, only
        // the settle runs.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog instanceof AlertDialog && dialog.isShowing())
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        host.settle();
    }

    /** Sets one of the flags this app's configuration leaves false, as only a test does. */
    private void allow(String flag) throws ReflectiveOperationException
    {
        // The field names differ between the two classes, so callers choose one by the screen's
        // type.
        Field field = type.getDeclaredField(flag);
        field.setAccessible(true);
        field.setBoolean(screen, true);
    }

    /** The playlist a test hands the app: the screen loads it instead of expanding the arrays. */
    private void savePlaylist(String[] files, String[] titles, String[] types) throws Exception
    {
        // For Audio504082, name.substring(5) is "504082", giving the folder
        // "Audio504082/playlist_943993_483435_504082" and the file "Audio504082_playlist.json".
        Playlist playlist = new Playlist.PlaylistExpander(type.getName(), name + "/playlist_943993_483435_" + name.substring(5))
                .expand(files, titles, new String[0], types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, name + "_playlist.json");
    }

    @Test
    public void startShowsTheArraysTracksTheControlsTheTitleAndRefresh()
    {
        // Launcher-style intent with no AutoPlayTrack extra.
        start(new Intent(Intent.ACTION_MAIN));

        assertEquals(title, screen.getTitle().toString());
        // the podcast feed's placeholder address gives no episodes; the other four entries stay
        assertEquals(4, rows());
        assertEquals(first, rowTitle(0));
        // Row 2 is the live stream on both screens.
        assertEquals("Live Radio", rowTitle(2));
        // Nothing plays yet, so the title shows the placeholder.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        Menu menu = optionsMenu();
        // With no track selected, the menu offers refresh but no share.
        assertNotNull(menu.findItem(R.id.refresh));
        assertNull(menu.findItem(R.id.share));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt()
    {
        start(new Intent());
        // while the service holds another list, next only moves this list's cursor
        host.audio.setPlaylist(new Playlist.PlaylistBuilder(host.app).build());
        // The first next gives the list a current row, so before is a real index and not -1.
        click(R.id.next);
        int before = currentRow();
        click(R.id.next);
        assertEquals(before + 1, currentRow());
        click(R.id.prev);
        assertEquals(before, currentRow());
        // The screen's next and prev only moved its own cursor; the service never started playing.
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());

        ScreenHost.row(screen, 1).performClick();
        host.settle();
        // Tapping a row loads this screen's list into the service and plays that row.
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(second, text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(ScreenHost.row(screen, 1).isActivated());
        // After 1000 ms of clock time the position label reads "0:01".
        host.waitFor(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        host.waitFor(500);
        // Half a second into a pause, the current time is hidden.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.next);
        // Next from row 1 lands on row 2, the live stream.
        assertEquals("Live Radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(second, host.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The listener is called directly with fromUser true and 2000 ms, so the service seeks
        // there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, host.audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        assertTrue(option(R.id.stop));
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        // Stop resets the position label to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuOutliveARestart()
    {
        start(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // Three taps go from the current track, to all tracks, to off, so repeat has returned to
        // where it began.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu then sets shuffle off and back on, and repeat all.
        option(R.id.shuffle_mode_off);
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // A new screen has to read the modes back from outside the old instance.
        controller.pause().stop().destroy();
        start(new Intent());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        // After a tap the service reports shuffle order.
        ScreenHost.row(screen, 0).performClick();
        host.settle();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio.getPlaybackOrder());
    }

    @Test
    public void gotoCurrentRefreshAndRotationKeepingTrackInfoAndListPosition() throws Exception
    {
        // Twenty rows give enough length to scroll row 12 to the top; the info title still comes
        // from each item's own title.
        String[] files = new String[20], titles = new String[20], types = new String[20];
        for (int i = 0; i < 20; i++)
        {
            files[i] = "missing.wav";
            titles[i] = "Track " + i;
            types[i] = "remote_file";
        }
        savePlaylist(files, titles, types);
        start(new Intent());
        assertEquals(20, rows());

        // With nothing playing, goto still reports the option as handled and only shows a toast.
        assertTrue(option(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        ((LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager()).scrollToPositionWithOffset(12, 0);
        // Settling lays out the scrolled list before row 12's context menu is built.
        host.settle();
        openTrackInfo(12);
        host.await(this::showingTrackInfo);
        assertEquals("Track 12", infoText(R.id.title_text));

        // recreate() stands for a rotation; the old screen is destroyed, so the reference is taken
        // again.
        controller.recreate();
        host.settle();
        screen = controller.get();
        // The flag comes back from the screen's saved state.
        assertTrue(showingTrackInfo());
        // Robolectric keeps no managed dialogs across a recreate: the host shows the one Android restores
        screen.showDialog(2);
        assertEquals("Track 12", infoText(R.id.title_text));
        // The scroll position survives: row 12 is still the first fully visible item.
        assertEquals(12, ((LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Uses the real MenuItem, because the screen puts an action view on it while refreshing
        // and removes it when done.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        // After refresh the list holds the four entries from the arrays again, not the twenty
        // saved ones.
        assertEquals(4, rows());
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
        screen.showDialog(3);
        host.await(this::showingTrackInfo);
        // The restored lookup is still for row 0.
        assertEquals(first, infoText(R.id.title_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAFilesTagsOrTheFailure() throws Exception
    {
        // Binding to port 0 takes a free loopback port, read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // Traced against the assertion: 3 listeners, 0 (down), peak 5, max 50, 2 unique, 64
            // kbps, and "Tune" as the title.
            byte[] page = "<html><body>3,0,5,50,2,64,Tune</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(page);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both tags are registered on one data source, the remote file's URL with empty headers.
        DataSource song = DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        savePlaylist(new String[]{base + "/;", base + "/song.mp3", "missing.wav"}, new String[]{"Radio", "Song", "Missing"},
                new String[]{"live_stream", "remote_file", "asset"});
        start(new Intent());

        openTrackInfo(0);
        host.await(this::showingTrackInfo);
        // The item title, a blank line, then the stream's song title.
        assertEquals("Radio\n\nTune", infoText(R.id.title_text));
        assertEquals("Stream is down\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 50\nBitrate: 64 kbps", infoText(R.id.shoutcast_text));
        closeTrackInfo();

        // the item's title, not the tag's, heads a file's tags
        openTrackInfo(1);
        host.await(this::showingTrackInfo);
        assertEquals("Song", infoText(R.id.title_text));
        assertEquals("An Album", infoText(R.id.album_text));
        // No artist tag was registered, so the artist line is hidden.
        assertEquals(View.GONE, ((View) field("trackInfoView")).findViewById(R.id.artist_text).getVisibility());
        closeTrackInfo();

        openTrackInfo(2);
        // The missing asset yields a toast and no dialog, so the test settles rather than awaits.
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(showingTrackInfo());
    }

    @Test
    public void handlersLeftOutOfTheMenusWorkWhenTheHostCallsThem() throws Exception
    {
        // One asset and one remote file: enough to tell the download and delete handlers'
        // treatment of each apart.
        savePlaylist(new String[]{"two_bells.wav", "https://files.example.invalid/a.mp3"}, new String[]{"Bells", "Remote"},
                new String[]{"asset", "remote_file"});
        start(new Intent());

        // Group 14 makes row 1 current.
        pick(14, 1);
        assertEquals("Remote", host.audio.getCurrentItem().title);
        assertTrue(option(R.id.share));
        // On this screen a remote track's share text ends with its address.
        assertEquals("Listening to Remote https://files.example.invalid/a.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pick(16, 1);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        // Group 18 seeks to the start while paused, so the position stays exactly 0.
        pick(18, 1);
        assertEquals(0, host.audio.getCurrentPosition());
        pick(17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());

        // Sharing is enabled by a private flag whose name differs between the two classes.
        allow(screen instanceof Audio504082 ? "canShareTrack" : "shareAllowed");
        pick(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bells", share.getStringExtra(Intent.EXTRA_TEXT));

        // Downloading the remote row starts AudioCache with autoplay and a PendingIntent; without
        // autoplay (group 12), the AUTOPLAY extra is false.
        pick(11, 1);
        Intent download = host.started.remove(0);
        assertEquals("com.mivorio.dev483435.app943993.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals("https://files.example.invalid/a.mp3", download.getStringExtra("com.mivorio.dev483435.app943993.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY_INTENT"));
        pick(12, 1);
        assertFalse(host.started.remove(0).getBooleanExtra("com.mivorio.dev483435.app943993.extra.AUTOPLAY", true));
        // For the asset row, neither download variant starts anything.
        pick(11, 0);
        pick(12, 0);
        assertTrue(host.started.isEmpty());
        // Group 19 on the remote row sends a DELETE.
        pick(19, 1);
        assertEquals("com.mivorio.dev483435.app943993.AudioCache.action.DELETE", host.started.remove(0).getAction());

        // notification sound: the settings grant, then the storage grant, then the service
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With the settings op errored, the handler first asks for the settings permission.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The notification-sound flag is also named differently per class.
        allow(screen instanceof Audio504082 ? "canSetNotificationSound" : "notificationAllowed");
        pick(2, 0);
        confirm();
        // OK on the prompt opens the system's settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result is delivered under request code 50; the storage request below only appears
        // when the screen accepts that result.
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // The grant result is passed back for the exact permissions the screen requested.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // Only after both grants does the screen start SetRingtoneService.
        Intent ringtone = host.started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_TYPE", 0));
        // The folder extra is the screen's own folder name.
        assertEquals(name, ringtone.getStringExtra("com.mivorio.dev483435.app943993.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void startedWithAutoPlayTrackItPlaysThatTrackOnce()
    {
        // AutoPlayTrack 1 plays row 1 as soon as the screen starts.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(second, text(R.id.track_title));

        click(R.id.pause);
        // Stopping and restarting must not play again: the state stays paused on the same track.
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(second, host.audio.getCurrentItem().title);
    }
}
