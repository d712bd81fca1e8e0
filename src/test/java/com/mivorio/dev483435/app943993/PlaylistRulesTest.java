/*
 * Checks the playlist rules under Robolectric: saving and loading a playlist as JSON through
 * PlaylistLoader, the age check that the Audio504075 playlist manager applies on a LOAD intent,
 * stepping with next and previous under each repeat mode, shuffle order, lookup by item or by URI,
 * and podcast expansion against a local HTTP server. Playlists come from the shared builder in
 * PlaylistManagersAndPlaybackTest. Saved files go to the application's private file area under
 * fixed names, so a later save under the same name replaces the earlier file.
 */
package com.mivorio.dev483435.app943993;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
    /**
     * Reuses the prefix from PlaylistManagersAndPlaybackTest, so list ids and the LOAD action are
     * built the same way in both tests.
     */
    private static final String P = PlaylistManagersAndPlaybackTest.P;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void jsonRoundTripKeepsTracksModesAndTimeAndBadJsonFails() throws Exception
    {
        // Live-stream items are used so the reloaded copy can show that the item type survives the
        // JSON round trip.
        Playlist list = PlaylistManagersAndPlaybackTest.playlist("id", AudioItem.Type.LIVE_STREAM, 3);
        list.folder = "Audio504075";
        list.getItem(1).artist = "Artist";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Index 2 is the last of three items, so the copy must come back at that position and not
        // be reset to 0.
        list.setCurrentIndex(2);
        list.timestamp = 12345L;
        new Playlist.PlaylistLoader(list).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist copy = loader.createPlaylist(app);
        // The saved timestamp is read back from the loader itself, apart from the playlist that
        // createPlaylist builds.
        assertEquals(12345L, loader.timestamp);
        assertTrue(copy.isSamePlaylist(list));
        assertEquals("Audio504075", copy.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, copy.playbackOrder);
        assertEquals(2, copy.getCurrentIndex());
        assertEquals("Artist", copy.getItem(1).artist);
        assertTrue(copy.getItem(0).type.isLiveStream());

        Parcel parcel = Parcel.obtain();
        copy.getItem(1).writeToParcel(parcel, 0);
        // Rewinds the parcel after the write so that createFromParcel reads from the first byte
        // written, not from the end.
        parcel.setDataPosition(0);
        AudioItem parcelled = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(parcelled, list.getItem(1)));
        assertEquals("Artist", parcelled.artist);

        // Overwrites the saved file with an unterminated array. Load must report this through
        // hasFailed rather than throw, since nothing here catches an exception.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("round.json")))
        {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }

        loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        assertTrue(loader.hasFailed());
    }

    /**
     * Saves a one-item remote playlist with the given timestamp, then runs the manager's
     * onHandleIntent directly on the test thread. The status the manager recorded is therefore
     * ready to read when the call returns.
     */
    private PlaylistStatus loadSavedAt(long timestamp, long maxAge) throws Exception
    {
        Playlist list = PlaylistManagersAndPlaybackTest.playlist(P + "Audio504075", AudioItem.Type.REMOTE_FILE, 1);
        list.timestamp = timestamp;
        new Playlist.PlaylistLoader(list).save(app, "aged.json");
        Robolectric.buildService(Audio504075_PlaylistManager.class).create().get().onHandleIntent(
                new Intent(P + "Audio504075.PlaylistManager.action.LOAD")
                        .putExtra(PlaylistManagersAndPlaybackTest.E + "FILENAME", "aged.json").putExtra(PlaylistManagersAndPlaybackTest.E + "MAX_AGE_MILLISECS", maxAge));
        return Audio504075_PlaylistManager.getStatus(app);
    }

    @Test
    public void staleAndFutureTimestampsAreNotLoadedUnlessTheCheckIsOff() throws Exception
    {
        long now = System.currentTimeMillis();
        long day = 86400000L;
        // With a one-day limit, a save from a minute ago is FRESH, one from two days ago is STALE,
        // and one a day in the future is also STALE. A limit of 0 lets the two-day-old save load
        // as FRESH.
        assertEquals(PlaylistStatus.FRESH, loadSavedAt(now - 60000, day));
        assertEquals(PlaylistStatus.STALE, loadSavedAt(now - 2 * day, day));
        assertEquals(PlaylistStatus.STALE, loadSavedAt(now + day, day));
        assertEquals(PlaylistStatus.FRESH, loadSavedAt(now - 2 * day, 0));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll()
    {
        Playlist list = PlaylistManagersAndPlaybackTest.playlist("id", AudioItem.Type.REMOTE_FILE, 3);
        // On a fresh list the first manual next reports a move and lands on index 0. Previous from
        // index 0 reports false and stays put.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        list.setCurrentIndex(2);
        // With no repeat mode set, completing the last track returns false and leaves the index at
        // 2.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK replays the same index when a track completes, but a manual next at the end
        // still stops.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps in both directions: next goes from 2 to 0, and previous goes from 0
        // back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndVisitsEveryTrackOnce()
    {
        Playlist list = PlaylistManagersAndPlaybackTest.playlist("id", AudioItem.Type.REMOTE_FILE, 8);
        // The current index is set before shuffle, which must keep index 5 as the current item.
        list.setCurrentIndex(5);
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        list.shuffle();
        assertEquals(5, list.getCurrentIndex());

        // Set.add returns false for an index already present, so each completed advance must land
        // on a new track. The loop ends when next returns false, and a total of 8 means all eight
        // were visited exactly once.
        Set<Integer> visited = new HashSet<>();
        visited.add(list.getCurrentIndex());

        while (list.next(Playlist.AdvanceReason.COMPLETED))
            assertTrue(visited.add(list.getCurrentIndex()));

        assertEquals(8, visited.size());
    }

    @Test
    public void lookUpByItemThenByUri()
    {
        Playlist list = PlaylistManagersAndPlaybackTest.playlist("id", AudioItem.Type.REMOTE_FILE, 3);
        Playlist reloaded = PlaylistManagersAndPlaybackTest.playlist("id", AudioItem.Type.REMOTE_FILE, 3);
        AudioItem item = list.getItem(1);

        // Lookup by item finds the object in its own list. The same item data in a separately
        // built list gives -1, while lookup by its URI finds index 1.
        assertEquals(1, list.indexOf(item));
        assertEquals(-1, reloaded.indexOf(item));
        assertEquals(1, reloaded.indexOf(item.uri));
        assertEquals(-1, reloaded.indexOf("http://127.0.0.1:9/none.mp3"));
        // Index 3 is one past the end and gives null rather than an exception.
        assertNull(reloaded.getItem(3));
        assertTrue(reloaded.isSamePlaylist(list));
        assertFalse(reloaded.isSamePlaylist(null));
        assertFalse(reloaded.hasSameContents(list));
        assertFalse(AudioItem.empty().isSameAs(item));
    }

    @Test
    public void expanderReplacesAPodcastEntryByItsEpisodesAndStopsWhenCancelled() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back to build the feed URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] feed = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
                + "<item><title>One</title><itunes:author>Host</itunes:author><pubDate>Sat, 12 Dec 2026 06:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/feed", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();

        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
            // The podcast URL in the middle expands into the feed's two episodes, so one asset,
            // two episodes and one live stream give four items.
            String[] files = {"intro.wav", url, "http://127.0.0.1/live"};
            String[] types = {"asset", "podcast", "live_stream"};
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio504075/list");
            Playlist list = expander.expand(files, files, new String[0], types).build();

            assertEquals(4, list.size());
            assertTrue(list.getItem(0).isAsset());
            // The folder is taken from the part before the slash in "Audio504075/list".
            assertEquals("Audio504075", list.folder);
            assertEquals("http://127.0.0.1/1.mp3", list.getUri(1));
            // Episode fields are mapped from the feed: the item title, itunes:author as artist,
            // the channel title as album, and the year from pubDate.
            assertEquals("One", list.getItem(1).title);
            assertEquals("Host", list.getItem(1).artist);
            assertEquals("Show", list.getItem(1).album);
            assertEquals("2026", list.getItem(1).year);
            assertTrue(list.getItem(2).isDownloadable());
            assertTrue(list.getItem(3).type.isLiveStream());

            expander = new Playlist.PlaylistExpander("id", "Audio504075/list");
            expander.cancel();
            // The expander is cancelled before expand runs, so the result is empty even though
            // every input array is filled.
            assertEquals(0, expander.expand(files, files, files, types).build().size());
            assertTrue(expander.isCancelled());
        }
        finally
        {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
