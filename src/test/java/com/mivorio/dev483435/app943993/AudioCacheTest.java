/*
 * Runs the audio cache jobs end to end under Robolectric against a local HTTP server on a free
 * port. The server sends a fixed random body for any path ending in song.mp3, a five-byte page
 * with an HTML content type for /page.mp3, a 3 MiB body that stalls after its first MiB for
 * /slow.mp3, and 404 for anything else. Tests hand intents to services through deliver and take
 * the intents the app starts through started, so each job moves on only when the test runs the
 * next service. Broadcasts from the downloader and the cache are recorded in order and searched by
 * action and URI.
 */
package com.mivorio.dev483435.app943993;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The cache jobs run through the services as Android starts them, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Package prefix; FD and AC below prefix the downloader and cache broadcast actions the
	 * recorder listens for.
	 */
	private static final String P = "com.mivorio.dev483435.app943993.";
	private static final String FD = P + "FileDownloader.broadcast.";
	private static final String AC = P + "AudioCache.broadcast.";
	/**
	 * Filled in setUp from a fixed seed, so every run serves the same 300000 bytes and downloads
	 * can be compared byte for byte.
	 */
	private static final byte[] BODY = new byte[300000];
	/**
	 * 3 << 20 is 3 MiB: the slow handler sends the first 1 MiB, waits, then sends the other 2 MiB.
	 */
	private static final int SLOW_SIZE = 3 << 20;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class name, so repeated deliveries reach the one instance that Android
	 * would keep; all are destroyed in tearDown.
	 */
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	/**
	 * Intents taken off the shadow application's queue but not yet claimed by started, kept so
	 * that looking for one name does not lose intents for another.
	 */
	private final List<Intent> startedIntents = new ArrayList<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Counted down by the slow handler once its first MiB is flushed; resume lets it send the
	 * rest.
	 */
	private final CountDownLatch firstPart = new CountDownLatch(1);
	private final CountDownLatch resume = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * The notification as it stood when the PROGRESS broadcast arrived, read later to check the
	 * progress maximum.
	 */
	private Notification progressNotification;
	private AudioCacheService cache;
	/**
	 * Incremented for every startCommand, so each delivery gets its own start id.
	 */
	private int startId;

	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
			// The cache service's receiver got it first: the notification shows this progress.
			if ((FD + "PROGRESS").equals(intent.getAction()))
				progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// Seed 3 gives the same bytes on every setUp, so refilling the shared static array leaves
		// it unchanged.
		new Random(3).nextBytes(BODY);
		// Port 0 lets the system pick a free port; url reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so a slow.mp3 handler blocked on
		// resume does not hold up the song.mp3 request that follows it.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try (OutputStream out = exchange.getResponseBody())
			{
				// endsWith lets /song.mp3, /a/song.mp3 and /b/song.mp3 all receive BODY.
				if (path.endsWith("song.mp3"))
				{
					exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
					exchange.sendResponseHeaders(200, BODY.length);
					out.write(BODY);
				}
				else if (path.equals("/page.mp3"))
				{
					// Mixed case plus a charset parameter: the download must still be refused with
					// the content-type error message.
					exchange.getResponseHeaders().add("Content-Type", "Text/HTML; charset=utf-8");
					// 5 is the exact byte length of the body written below.
					exchange.sendResponseHeaders(200, 5);
					out.write("<p/>\n".getBytes());
				}
				else if (path.equals("/slow.mp3"))
				{
					exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
					// The declared length is the full 3 MiB, so the client expects more after the
					// first part; the flush makes sure the first MiB has gone out before firstPart
					// opens, and the wait gives up after twenty seconds.
					exchange.sendResponseHeaders(200, SLOW_SIZE);
					out.write(new byte[1 << 20]);
					out.flush();
					firstPart.countDown();
					resume.await(20, TimeUnit.SECONDS);
					out.write(new byte[SLOW_SIZE - (1 << 20)]);
				}
				else
					exchange.sendResponseHeaders(404, -1);
			}
			catch (IOException | InterruptedException e)
			{
				// the client went away
			}
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "CANCELLED", "DOWNLOADED", "ERROR"})
			filter.addAction(FD + action);
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"})
			filter.addAction(AC + action);
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The cache service starts before the recorder is registered, so anything it broadcasts
		// while starting is not recorded.
		cache = (AudioCacheService) deliver(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown()
	{
		// Releases any slow handler still waiting, so its server thread does not sit blocked for
		// twenty seconds.
		resume.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (ServiceController<?> controller : services.values())
			controller.destroy();
		server.stop(0);
	}

	/** Hands an intent to its service the way Android does: one instance per service, created once. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Service deliver(Intent intent) throws Exception
	{
		// The component's class name picks the controller; onCreate runs only on the first
		// delivery for a class, and every delivery then runs onStartCommand.
		String name = intent.getComponent().getClassName();
		ServiceController controller = services.get(name);
		if (controller == null)
		{
			controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		return (Service) controller.get();
	}

	/**
	 * Stands in for Android starting a service: takes the next intent the app started for that
	 * class and delivers it.
	 */
	private void run(Class<?> service) throws Exception
	{
		deliver(started(service.getName()));
	}

	/** The next intent the app started for a service class or with an action. */
	private Intent started(String name)
	{
		// A one-slot array lets the polling lambda hand back the intent it found.
		Intent[] found = new Intent[1];
		await(name, () -> {
			// Drains everything started so far, then claims the earliest match in start order and
			// leaves the rest for later calls.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
				startedIntents.add(intent);
			for (Intent intent : startedIntents)
				if (name.equals(intent.getAction()) || name.equals(intent.getComponent().getClassName()))
				{
					startedIntents.remove(intent);
					found[0] = intent;
					return true;
				}
			return false;
		});
		return found[0];
	}

	private void await(String what, BooleanSupplier condition)
	{
		// Polls for up to twenty seconds; each pass idles the main looper so posted broadcasts and
		// handler work run, while the server and service worker threads keep going during the 10
		// ms sleeps.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; )
		{
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait early and falls through to the failure.
				break;
			}
		}
		fail("no " + what);
	}

	private List<Intent> received(String action)
	{
		List<Intent> list = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(action))
				list.add(intent);
		return list;
	}

	/**
	 * Matches the URI against either the FROM_URI or the FILE extra and returns the first such
	 * broadcast, or null.
	 */
	private Intent receivedFor(String action, String uri)
	{
		for (Intent intent : received(action))
			if (uri.equals(intent.getStringExtra(P + "extra.FROM_URI")) || uri.equals(intent.getStringExtra(P + "extra.FILE")))
				return intent;
		return null;
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent download(String uri, PendingIntent play)
	{
		// AUTOPLAY is true exactly when a play intent is given.
		return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", play != null).putExtra(P + "extra.AUTOPLAY_INTENT", play);
	}

	private PendingIntent playIntent()
	{
		// The started PLAY action is what the tests look for with started after a download
		// completes.
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
	}

	@Test
	public void downloadFetchesIntoTheCacheShowsProgressAndPlaysThenAnswersAlreadyInCache() throws Exception
	{
		// Queues a download with autoplay, runs the downloader, and checks the file, the cache
		// entry, progress, playback and the foreground state; then asks again and expects a cache
		// hit.
		String uri = url("/a/song.mp3");
		deliver(download(uri, playIntent()));
		// The foreground notification is already up once the download is queued, before the
		// downloader has run.
		assertNotNull(shadowOf(cache).getLastForegroundNotification());
		run(FileDownloader.class);
		await("DOWNLOADED", () -> receivedFor(AC + "DOWNLOADED", uri) != null);

		assertNotNull(receivedFor(FD + "DOWNLOADING", uri));
		// The first PROGRESS broadcast already reports all 300000 bytes.
		assertEquals(BODY.length, received(FD + "PROGRESS").get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(BODY.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		File file = new File(cache.getCachedPath(uri));
		assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		assertNotNull(started(P + "audio.action.PLAY"));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The second request for the same URI is answered from the cache: ALREADY_IN_CACHE with
		// the cached path, a PLAY start, and no downloader started.
		deliver(download(uri, playIntent()));
		shadowOf(getMainLooper()).idle();
		assertEquals(file.getPath(), receivedFor(AC + "ALREADY_IN_CACHE", uri).getStringExtra(P + "extra.TO_PATH"));
		assertNotNull(started(P + "audio.action.PLAY"));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void refusedDownloadsBroadcastTheirErrorAndMarkTheEntry() throws Exception
	{
		String missing = url("/missing.mp3");
		String page = url("/page.mp3");
		// Two queued downloads give two downloader intents, and each run takes one of them.
		deliver(download(missing, null));
		deliver(download(page, null));
		run(FileDownloader.class);
		run(FileDownloader.class);
		await("errors", () -> received(AC + "ERROR").size() == 2);

		// The 404 case passes the status code through in the message; the HTML page gets a fixed
		// message.
		assertTrue(receivedFor(AC + "ERROR", missing).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals("Unacceptable content-type.", receivedFor(AC + "ERROR", page).getStringExtra(P + "extra.ERROR_MESSAGE"));
		for (String uri : new String[] {missing, page})
		{
			assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
			assertFalse(cache.isCached(uri));
			assertFalse(new File(cache.getCachedPath(uri)).exists());
		}
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheRunningDownloadOnceAndTheNextOneStillCompletes() throws Exception
	{
		String slow = url("/slow.mp3");
		String next = url("/song.mp3");
		deliver(download(slow, null));
		run(FileDownloader.class);
		// Waits until the first MiB has been sent, so the cancel lands while the transfer is
		// running.
		assertTrue(firstPart.await(20, TimeUnit.SECONDS));
		// The cancel goes out as an intent to the downloader, which the next run delivers.
		cache.cancelDownload(slow);
		run(FileDownloader.class);
		cache.queueDownload(next);
		run(FileDownloader.class);
		// Lets the stalled handler finish, now that the cancel has been handled.
		resume.countDown();
		await("DOWNLOADED", () -> receivedFor(AC + "DOWNLOADED", next) != null);

		// Exactly one CANCELLED and no ERROR, even though the slow transfer's connection was cut.
		assertEquals(1, received(FD + "CANCELLED").size());
		assertTrue(received(FD + "ERROR").isEmpty());
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);
		assertFalse(new File(cache.getCachedPath(slow)).exists());
		assertTrue(cache.isCached(next));
		// a cancel with no extras, with nothing running, cancels nothing more
		deliver(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
		assertEquals(1, received(FD + "CANCELLED").size());
	}

	private File cachedFile(String uri, String fileName)
	{
		// Marks an entry as cached under the given name without writing the file; each caller
		// decides what sits at that path.
		File file = new File(new File(app.getFilesDir(), "audio"), fileName);
		file.getParentFile().mkdirs();
		cache.cacheMap.setFileName(uri, fileName);
		cache.setFlagged(uri, true);
		return file;
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		String uri = url("/a/song.mp3");
		File file = cachedFile(uri, "song.mp3");
		Files.write(file.toPath(), BODY);
		deliver(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
		await("DELETED", () -> receivedFor(AC + "DELETED", uri) != null);

		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void aFailedDeleteIsReportedWithThePathAndKeepsTheFlag() throws Exception
	{
		String uri = url("/a/song.mp3");
		File file = cachedFile(uri, "song.mp3");
		// A directory with a child at the file's path makes the delete fail, so the cache reports
		// an error.
		new File(file, "inside").mkdirs();
		cache.deleteCached(uri);
		await("ERROR", () -> receivedFor(AC + "ERROR", uri) != null);

		assertEquals("Unable to delete " + file.getPath(), receivedFor(AC + "ERROR", uri).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void cacheIsSavedAndReadBackWholeAndAPerScreenFileIsMergedOnce() throws Exception
	{
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		// Loads jobs.dat first, then gives an entry for a a file name, the cached flag, a state
		// and a progress, and saves it.
		cache.setCurrentFile("jobs.dat");
		run(AudioCacheLoader.class);
		cache.cacheMap.setFileName(a, "a.mp3");
		cache.setFlagged(a, true);
		cache.setStatus(a, CacheItem.CacheState.DOWNLOADED);
		cache.setProgress(a, 4200);
		deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		run(AudioCacheSaver.class);
		await("SAVED", () -> !received(AC + "SAVED").isEmpty());

		// The app starts again: a new service and nothing in memory.
		services.remove(AudioCacheService.class.getName()).destroy();
		// Clears the static map kept for jobs.dat, so the reload below has to read the file.
		AudioCacheService.putCacheMap("jobs.dat", null);
		cache = (AudioCacheService) deliver(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
		cache.setCurrentFile("jobs.dat");
		run(AudioCacheLoader.class);
		await("LOADED", () -> received(AC + "LOADED").size() == 1);
		CacheItem item = cache.getCacheItem(a);
		assertEquals("a.mp3", item.fileName);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(4200, item.progress);

		// A per-screen file holds b and an older entry for a, to be merged into the loaded cache.
		Files.write(app.getFileStreamPath("Audio504075_cache.dat").toPath(), ("{\"" + b + "\":{\"fileName\":\"b.mp3\",\"downloaded\":true,\"state\":\"DOWNLOADED\",\"progress\":7},"
				+ "\"" + a + "\":{\"fileName\":\"old.mp3\",\"downloaded\":false,\"state\":\"QUEUED\",\"progress\":0}}").getBytes());
		cache.loadAndMerge("Audio504075_cache.dat");
		run(AudioCacheLoader.class);
		// The merge counts as done once a second LOADED arrives and the per-screen file is gone.
		await("merge", () -> received(AC + "LOADED").size() == 2 && !app.getFileStreamPath("Audio504075_cache.dat").exists());
		assertTrue(cache.isCached(b));
		assertEquals(7, cache.getCacheItem(b).progress);
		// The entry already in memory for a keeps a.mp3; the old.mp3 entry from the merged file
		// does not replace it.
		assertEquals("a.mp3", cache.getCacheItem(a).fileName);
		assertEquals("b.mp3", new File(AudioCacheService.getCacheMap("jobs.dat").getPath(b)).getName());
		// With the per-screen file gone, a second merge starts no service.
		cache.loadAndMerge("Audio504075_cache.dat");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception
	{
		String uri = url("/a/song.mp3");
		// The download is queued while first.dat is current and the downloader runs after
		// second.dat takes over, so the updater has to write the result into first.dat.
		cache.setCurrentFile("first.dat");
		deliver(download(uri, playIntent()));
		cache.setCurrentFile("second.dat");
		run(FileDownloader.class);
		run(AudioCacheUpdater.class);
		await("DOWNLOADED", () -> receivedFor(AC + "DOWNLOADED", uri) != null);

		AudioCacheMap first = AudioCacheMap.load(app, "first.dat");
		assertTrue(first.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(uri));
		assertTrue(new File(first.getPath(uri)).exists());
		assertFalse(cache.hasItem(uri));
		assertNotNull(started(P + "audio.action.PLAY"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void queuedUrlsWithTheSameFileNameGetFilesThatDoNotClash() throws Exception
	{
		// A song.mp3 already in the audio folder forces both queued URLs, which share that name,
		// onto other file names.
		File existing = new File(new File(app.getFilesDir(), "audio"), "song.mp3");
		existing.getParentFile().mkdirs();
		existing.createNewFile();
		cache.queueDownload(url("/a/song.mp3"));
		cache.queueDownload(url("/b/song.mp3"));
		// Each TO_PATH is read from the downloader intent that queueDownload started.
		File first = new File(started(FileDownloader.class.getName()).getStringExtra(P + "extra.TO_PATH"));
		File second = new File(started(FileDownloader.class.getName()).getStringExtra(P + "extra.TO_PATH"));

		assertEquals(existing.getParentFile(), first.getParentFile());
		assertNotEquals(existing, first);
		assertNotEquals(existing, second);
		assertNotEquals(first, second);
		assertTrue(first.getName().startsWith("song"));
	}

	@Test
	public void everyChangeReachesTheListenerAndMarksTheCacheForSaving() throws Exception
	{
		String uri = url("/a/song.mp3");
		Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true);
		cache.setCurrentFile("changes.dat");
		// A status change broadcasts STATUS_CHANGE with the state's name.
		cache.setStatus(uri, CacheItem.CacheState.PAUSED);
		shadowOf(getMainLooper()).idle();
		Intent change = receivedFor(AC + "STATUS_CHANGE", uri);
		assertEquals("PAUSED", change.getStringExtra(P + "extra.STATUS"));

		deliver(saveIfChanged);
		run(AudioCacheSaver.class);
		await("SAVED", () -> !received(AC + "SAVED").isEmpty());
		Thread.sleep(5);
		// Clears the started services, so the check below sees only what the next save request
		// starts.
		shadowOf(app).clearStartedServices();
		// Nothing has changed since the save, so an ONLY_IF_CHANGED request starts no saver.
		deliver(saveIfChanged);
		assertNull(shadowOf(app).peekNextStartedService());

		// A progress update marks the cache as changed again, so the same request now starts the
		// saver with the current file name.
		cache.setProgress(uri, 0);
		deliver(saveIfChanged);
		assertEquals("changes.dat", started(AudioCacheSaver.class.getName()).getStringExtra(P + "extra.FILENAME"));
	}
}
