/*
 * Runs the stream-info task, the tag-reading tasks and the ringtone service against a local
 * HttpServer. Each test sets the server's status and body, and the server records every request
 * path together with its User-Agent. The listener callbacks append short strings to calls, so a
 * test can check the exact sequence of info and error callbacks. AsyncTask results are awaited
 * with get and then delivered by idling the main looper. SetRingtoneService is driven by pausing
 * its worker looper, starting it, then idling both loopers, so its single local broadcast is
 * caught. tearDown stops the server and puts a null cache map for audio_cache.dat, the file name
 * the cache tests select.
 */
package com.mivorio.dev483435.app943993;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Track info (stream status page, file tags) and setting a track as a phone sound, run as the
 * screens start them; the test plays the system's part (media store, looper, service start).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest
{
    /**
     * Prefix shared by SetRingtoneService's extras and by the two broadcast actions it answers
     * with.
     */
    static final String S = "com.mivorio.dev483435.app943993.SetRingtoneService.";
    /**
     * This asset is both the tagged file in the tag test and the byte source that every ringtone
     * copy is compared against.
     */
    static final String WAV = "Audio504075/evening_bell.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    /**
     * These are volatile because the server handler reads them on the HttpServer's thread while
     * the test thread changes them between lookups.
     */
    private volatile int status = 200;
    private volatile byte[] body = new byte[0];
    private ShoutcastInfo info;
    private TrackInfo tags;

    /**
     * Records "info" or "info null" and "error <text> <code>", so a failed lookup shows both its
     * error and the null result that follows it.
     */
    private final HtmlInfoTask.ItemListener streamListener = new HtmlInfoTask.ItemListener()
    {
        @Override
        public void onInfoReceived(ShoutcastInfo received)
        {
            info = received;
            calls.add(received == null ? "info null" : "info");
        }

        @Override
        public void onError(String text, int errorCode)
        {
            calls.add("error " + text + " " + errorCode);
        }
    };

    private final TrackInfoListener fileListener = new TrackInfoListener()
    {
        @Override
        public void onTrackInfo(TrackInfo received)
        {
            tags = received;
            calls.add("tags");
        }
    };

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps the path and User-Agent of each request, so a test can check which URL was
            // really fetched and which client header was sent.
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // A body of length 0 makes HttpServer send a chunked response with no data, which is
            // what an empty body produces here.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private String address(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits for the task's worker, then delivers its result on the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // get waits, for up to 20 s, until the background work is done. The result is posted to
        // the main looper, so idling it is what actually runs the listener.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShoutcastInfo streamInfo(String url) throws Exception
    {
        // Clears the previous result and callbacks so that each lookup is checked on its own.
        info = null;
        calls.clear();
        HtmlInfoTask task = new HtmlInfoTask(streamListener);
        task.execute(url);
        finish(task);
        return info;
    }

    private TrackInfo remoteTags(String uri) throws Exception
    {
        tags = null;
        calls.clear();
        RemoteInfoTask task = new RemoteInfoTask(fileListener);
        task.execute(uri);
        finish(task);
        // Exactly one "tags" callback is expected, even when the result is null, as for the
        // unreadable file below.
        assertEquals(Collections.singletonList("tags"), calls);
        return tags;
    }

    /**
     * Registers metadata on the shadow retriever for one data source. The source must be built the
     * same way the task sets it: a descriptor with offset and length, a URI with an empty header
     * map, or a file path.
     */
    private static void addTags(DataSource source, String artist, String album, String year)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(TrackInfo tags, String artist, String album, String year)
    {
        assertEquals(Arrays.asList(artist, album, year), Arrays.asList(tags.artist, tags.album, tags.year));
    }

    @Test
    public void streamInfoIsReadFromTheStatusPageOfTheStreamsServer() throws Exception
    {
        // The status page's body holds six comma-separated numbers and then the song title. The
        // title keeps its own comma and has &amp; decoded.
        body = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,30,128,Band &amp; Co - Song, live</body></html>".getBytes("UTF-8");
        ShoutcastInfo read = streamInfo(address("/;stream.mp3"));

        assertEquals(Collections.singletonList("info"), calls);
        assertEquals(Arrays.asList(12, 1, 40, 100, 30, 128), Arrays.asList(read.currentListeners, read.status, read.peakListeners, read.maxListeners, read.uniqueListeners, read.bitrate));
        assertEquals("Band & Co - Song, live", read.getSongTitle());
        // The lookup asks for /7.html on the stream's server, not for the stream path it was
        // given, and sends a Mozilla User-Agent.
        assertEquals("/7.html", requests.get(0).split(" ")[0]);
        assertTrue(requests.get(0).contains("Mozilla"));
    }

    @Test
    public void streamInfoFailuresAreToldWithTheirCodeThenEndTheLookup() throws Exception
    {
        String url = address("/live");
        body = "<html><body>It works!</body></html>".getBytes("UTF-8");
        assertNull(streamInfo(url));
        // A page without the expected fields gives error code -1 and is then followed by a null
        // info callback.
        assertEquals(Arrays.asList("error " + url + " -1", "info null"), calls);

        body = "<p>Listeners, status, peak, max, unique, bitrate, song</p>".getBytes("UTF-8");
        assertNull(streamInfo(url));
        assertEquals("error " + url + " -1", calls.get(0));

        // An HTTP 404 and an rtsp URL both give code -3.
        status = 404;
        assertNull(streamInfo(url));
        assertEquals(Arrays.asList("error " + url + " -3", "info null"), calls);

        assertNull(streamInfo("rtsp://127.0.0.1/live"));
        assertEquals("error rtsp://127.0.0.1/live -3", calls.get(0));

        // With the server stopped the connection fails, which gives code -2 and then a null info
        // callback.
        server.stop(0);
        assertNull(streamInfo(url));
        assertEquals(Arrays.asList("error " + url + " -2", "info null"), calls);
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFile() throws Exception
    {
        // Asset tags are keyed by the asset's descriptor, start offset and length, so they match
        // only if the task opens the asset in that same way.
        AssetFileDescriptor file = app.getAssets().openFd(WAV);
        addTags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), "Bell Ringers", "Evenings", "1999");
        AssetInfoTask task = new AssetInfoTask(fileListener);
        task.execute(file);
        finish(task);
        assertTags(tags, "Bell Ringers", "Evenings", "1999");

        String uri = address("/song.mp3");
        addTags(DataSource.toDataSource(uri, Collections.<String, String>emptyMap()), "Remote Artist", "Remote Album", "2001");
        assertTags(remoteTags(uri), "Remote Artist", "Remote Album", "2001");

        // No tags at all: empty fields, not a failure
        assertTags(remoteTags(address("/untagged.mp3")), "", "", "");
    }

    @Test
    public void remoteTagsComeFromTheCachedCopyAndAnUnreadableFileGivesNull() throws Exception
    {
        // Sets up a flagged cache entry with a one-byte local copy. Because the tags are
        // registered only on the copy's path, getting them back shows the task read the local
        // copy.
        String uri = address("/cached.mp3");
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = cacheController.get();
        cache.setCurrentFile("audio_cache.dat");
        cache.cacheMap.setFileName(uri, "cached.mp3");
        cache.setFlagged(uri, true);
        File copy = new File(cache.getCachedPath(uri));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[]{1});
        addTags(DataSource.toDataSource(copy.getPath()), "Cached Artist", "Cached Album", "2002");
        assertTags(remoteTags(uri), "Cached Artist", "Cached Album", "2002");

        String broken = address("/broken.mp3");
        // Makes the retriever throw for this URI. The task still calls back once, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, Collections.<String, String>emptyMap()), new IllegalArgumentException("unreadable"));
        assertNull(remoteTags(broken));
        cacheController.destroy();
    }

    /** The system's media store, as far as the ringtone job uses it. */
    public static final class MediaStoreProvider extends ContentProvider
    {
        /**
         * Inserted rows in order. A row's id is its 1-based position in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // Returns the URI with the new row count appended, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri)
        {
            // Turns the id back into an index by subtracting 1 and answers with that row's MIME
            // type.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    /** Starts the service with the screens' extras and returns the broadcast it answers with. */
    private Intent setSound(AudioItem item, String folder, int type)
    {
        // The receiver is registered before the service starts, so neither the success broadcast
        // nor the error broadcast can be missed.
        final List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answers.add(intent);
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", folder);
        intent.putExtra(S + "RINGTONE_TYPE", type);
        ServiceController<SetRingtoneService> controller = Robolectric.buildService(SetRingtoneService.class, intent).create();
        // Pauses the IntentService's worker looper so the started intent waits in its queue.
        // Idling that looper then runs the work on the test thread, and idling the main looper
        // delivers the local broadcast.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        controller.startCommand(0, 1);
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        // Exactly one answer is expected: either RINGTONE_SET or ERROR, never both.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private static byte[] read(InputStream in) throws Exception
    {
        // Uses available() as the full length and requires a single read to fill the array.
        byte[] bytes = new byte[in.available()];
        assertEquals(bytes.length, in.read(bytes));
        in.close();
        return bytes;
    }

    @Test
    public void aTrackBecomesRingtoneNotificationOrAlarm() throws Exception
    {
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // RingtoneManager asks the store for the MIME type under the user's own authority
        ShadowContentResolver.registerProviderInternal("0@media", store);
        // These bytes are the expected content of every copy the service writes.
        byte[] wav = read(app.getAssets().open(WAV));

        // A remote file, downloaded, as the ringtone
        body = wav;
        AudioItem remote = new AudioItem(address("/remote_bell.wav"), "Remote bell", "", AudioItem.Type.REMOTE_FILE);
        // An asset of the playlist's folder, as the notification sound
        AudioItem asset = new AudioItem("evening_bell.wav", "Evening bell", "", AudioItem.Type.ASSET);
        // A remote file the cache holds, as the alarm: read from the cached copy, not fetched
        AudioItem cached = new AudioItem(address("/cached_bell.wav"), "Cached bell", "", AudioItem.Type.REMOTE_FILE);
        // Same cache setup as the tag test: a flagged entry whose local copy holds the wav bytes.
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = cacheController.get();
        cache.setCurrentFile("audio_cache.dat");
        cache.cacheMap.setFileName(cached.uri, "cached_bell.wav");
        cache.setFlagged(cached.uri, true);
        new File(cache.getCachedPath(cached.uri)).getParentFile().mkdirs();
        Files.write(new File(cache.getCachedPath(cached.uri)).toPath(), wav);

        // Each case gives the item, the sound type, the flag column expected to be true, and the
        // folder and file name expected for the copy.
        Object[][] cases = {
                {remote, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones/remote_bell.wav"},
                {asset, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications/evening_bell.wav"},
                {cached, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms/cached_bell.wav"}};

        for (Object[] c : cases)
        {
            AudioItem item = (AudioItem) c[0];
            int type = (Integer) c[1];
            assertEquals(S + "RINGTONE_SET", setSound(item, "Audio504075", type).getAction());

            // The default URI for the type must point at a row in this store, and its id minus 1
            // finds that row.
            ContentValues row = store.rows.get((int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(c[3], copy.getParentFile().getName() + "/" + copy.getName());
            assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
            assertArrayEquals(wav, Files.readAllBytes(copy.toPath()));
            assertEquals(item.title, row.getAsString(MediaStore.MediaColumns.TITLE));
            // Each flag is true only for the case's own kind of sound, and IS_MUSIC is false in
            // every case.
            for (String flag : new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_MUSIC})
                assertEquals(flag, flag.equals(c[2]), row.getAsBoolean(flag));
        }
        // Only the remote ringtone reaches the server. The asset is read locally and the alarm
        // comes from the cached copy.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("/remote_bell.wav "));
        cacheController.destroy();
    }

    @Test
    public void aTrackThatCannotBeReadSendsError() throws Exception
    {
        // A missing asset gives ERROR, with a message that names the file.
        Intent missing = setSound(new AudioItem("no_such_bell.wav", "Missing", "", AudioItem.Type.ASSET), "Audio504075", RingtoneManager.TYPE_RINGTONE);
        assertEquals(S + "ERROR", missing.getAction());
        assertTrue(missing.getStringExtra("com.mivorio.dev483435.app943993.extra.ERROR_MESSAGE").contains("no_such_bell.wav"));

        status = 404;
        Intent gone = setSound(new AudioItem(address("/gone.wav"), "Gone", "", AudioItem.Type.REMOTE_FILE), "", RingtoneManager.TYPE_ALARM);
        assertEquals(S + "ERROR", gone.getAction());
        // After a 404, no alarm default is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
