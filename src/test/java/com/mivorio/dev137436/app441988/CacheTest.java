/*
 * Exercises the audio cache service, the file downloader, cache saving and loading, the radio
 * screen's cache sync and the ringtone service under Robolectric. A local HTTP server sends a
 * fixed 20000-byte body in two writes, and for /slow.mp3 it pauses between them until the test
 * releases it. Each test builds a Device that delivers started intents to the services and runs
 * their threads. The test then asserts on cache status, files on disk and the broadcasts that were
 * recorded.
 */
package com.mivorio.dev137436.app441988;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.database.Cursor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Service actions are this prefix plus a name, so ACTION + "DOWNLOAD" is the download action
	 * that send builds.
	 */
	private static final String ACTION = "com.mivorio.dev137436.app441988.AudioCache.action.";
	private static final String EXTRA = "com.mivorio.dev137436.app441988.extra.";
	/**
	 * Filled in serve with (byte) i, so the values wrap (index 256 holds 0); a chunk written at
	 * the wrong offset makes assertArrayEquals fail.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server thread counts this down once the first 10000 bytes of /slow.mp3 are flushed, so
	 * the test can cancel while the transfer is still running.
	 */
	private final CountDownLatch firstChunkSent = new CountDownLatch(1);
	/**
	 * Holds back the second half of /slow.mp3 until the test or stop counts it down.
	 */
	private final CountDownLatch goOn = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception
	{
		// Rewritten before every test because the array is static and shared.
		for (int i = 0; i < AUDIO.length; ++i)
			AUDIO[i] = (byte) i;
		// Port 0 lets the system pick a free port; base is then built from the port that was
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Only /page is labelled as HTML and every other path as audio/mpeg, so a download of
			// /page can be checked for refusal.
			boolean page = exchange.getRequestURI().getPath().equals("/page");
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full 20000-byte length is declared before any byte is sent, so the client knows
			// the total while the halves arrive.
			exchange.sendResponseHeaders(200, AUDIO.length);
			OutputStream out = exchange.getResponseBody();
			out.write(AUDIO, 0, 10000);
			// The flush pushes the first half out before a possible wait, so the client is
			// mid-transfer while the handler blocks.
			out.flush();
			if (exchange.getRequestURI().getPath().equals("/slow.mp3"))
			{
				firstChunkSent.countDown();
				try
				{
					// The wait is bounded to 10 seconds, so a test that never counts goOn down
					// still lets the handler finish.
					goOn.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
			// Sends the remaining 10000 bytes, from offset 10000 to the end.
			out.write(AUDIO, 10000, AUDIO.length - 10000);
			out.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop()
	{
		// Releasing goOn first lets a handler that is blocked on /slow.mp3 finish before the
		// server stops with no delay.
		goOn.countDown();
		server.stop(0);
	}

	/**
	 * Returns, in send order, the actions of the recorded broadcasts that start with prefix, with
	 * the prefix cut off. It then clears the record so the next call sees only newer broadcasts.
	 * For example, prefix "…broadcast." and action "…broadcast.DOWNLOADED" give "DOWNLOADED".
	 */
	private List<String> broadcasts(String prefix)
	{
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (intent.getAction().startsWith(prefix))
				actions.add(intent.getAction().substring(prefix.length()));
		}
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	private void send(Device device, String action, String uri, boolean overwrite)
	{
		// The intent names the service explicitly; Robolectric only records the start, and
		// device.idle hands it to onStartCommand.
		app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "OVERWRITE", overwrite));
		device.idle();
	}

	@Test
	public void aDownloadFillsTheCacheAndADeleteEmptiesIt() throws Exception
	{
		Device device = new Device();
		AudioCacheService cache = device.service(AudioCacheService.class);
		String uri = base + "/a.mp3";

		// A first download is expected to end DOWNLOADED at the generated path, with a file that
		// is byte-for-byte AUDIO.
		send(device, "DOWNLOAD", uri, false);
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
		assertTrue(cache.isDownloaded(uri));
		assertEquals(cache.generatePath(uri), cache.getPath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
		// The downloader is expected to report DOWNLOADING first, PROGRESS at least once and
		// DOWNLOADED last.
		List<String> downloader = broadcasts("com.mivorio.dev137436.app441988.FileDownloader.broadcast.");
		assertEquals("DOWNLOADING", downloader.get(0));
		assertTrue(downloader.contains("PROGRESS"));
		assertEquals("DOWNLOADED", downloader.get(downloader.size() - 1));

		// A repeat without overwrite should be answered ALREADY_IN_CACHE, and a repeat with
		// overwrite should download again.
		send(device, "DOWNLOAD", uri, false);
		assertTrue(broadcasts("com.mivorio.dev137436.app441988.AudioCache.broadcast.").contains("ALREADY_IN_CACHE"));
		send(device, "DOWNLOAD", uri, true);
		assertTrue(broadcasts("com.mivorio.dev137436.app441988.AudioCache.broadcast.").contains("DOWNLOADED"));

		// After a delete the item stays known with status READY, and its file is gone from disk.
		send(device, "DELETE", uri, false);
		assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
		assertFalse(cache.isDownloaded(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
	}

	@Test
	public void aPageIsRefusedAndACancelledDownloadLeavesNoFile() throws Exception
	{
		Device device = new Device();
		AudioCacheService cache = device.service(AudioCacheService.class);
		String page = base + "/page";
		// /page is served as text/html, so the download should end in ERROR with no file written.
		send(device, "DOWNLOAD", page, false);
		assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
		assertFalse(new File(cache.generatePath(page)).exists());

		String slow = base + "/slow.mp3";
		// The item is queued by hand, and FileDownloader is driven directly so the test can run
		// its worker looper itself.
		cache.setStatus(slow, CacheItem.Status.QUEUED);
		File file = new File(cache.generatePath(slow));
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// Start ids 1, 2 and 3 keep the three commands distinct.
		downloader.onStartCommand(new Intent().putExtra(EXTRA + "FROM_URI", slow).putExtra(EXTRA + "TO_PATH", file.getPath()), 0, 1);
		// Waits until the server has sent the first half, so the cancel arrives during the
		// transfer.
		assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
		downloader.onStartCommand(new Intent("com.mivorio.dev137436.app441988.FileDownloader.action.CANCEL")
				.putExtra(EXTRA + "FROM_URI", slow), 0, 2);
		// A download queued after the cancel is not cancelled with it.
		String next = base + "/next.mp3";
		cache.setStatus(next, CacheItem.Status.QUEUED);
		// Queued after the cancel and expected to finish DOWNLOADED.
		downloader.onStartCommand(new Intent().putExtra(EXTRA + "FROM_URI", next).putExtra(EXTRA + "TO_PATH", cache.generatePath(next)), 0, 3);
		// Releases the rest of /slow.mp3 so the transfer can return and notice the cancel.
		goOn.countDown();
		// The cancel request is queued behind the transfer, and both run on the service's worker.
		shadowOf(ReflectionHelpers.<Looper>getField(downloader, "mServiceLooper")).idle();
		// Runs the main looper and services so the downloader's outcome reaches the cache.
		device.idle();

		// The cancelled transfer should leave CANCELLED status and no partial file.
		assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(slow));
		assertFalse(file.exists());
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(next));
	}

	@Test
	public void theCacheIsSavedAndLoadedWithEveryItem()
	{
		Device device = new Device();
		AudioCacheService cache = device.service(AudioCacheService.class);
		// Two items with different fields set, so the round trip checks status, path, downloaded
		// flag and progress.
		cache.setStatus("http://localhost/a.mp3", CacheItem.Status.DOWNLOADED);
		cache.setPath("http://localhost/a.mp3", "/cache/a.mp3");
		cache.setDownloaded("http://localhost/a.mp3", true);
		cache.setStatus("http://localhost/b.mp3", CacheItem.Status.QUEUED);
		cache.setProgress("http://localhost/b.mp3", 1234);

		// A null name checks the default file, then a given name checks the extra.
		for (String name : new String[] { null, "given.dat" })
		{
			app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", name));
			device.idle();
			// c exists only in memory after the save, so its absence after the load shows that the
			// load replaced the items.
			cache.setStatus("http://localhost/c.mp3", CacheItem.Status.ERROR);
			app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", name));
			device.idle();

			assertFalse(cache.contains("http://localhost/c.mp3"));
			assertTrue(cache.isDownloaded("http://localhost/a.mp3"));
			assertEquals("/cache/a.mp3", cache.getPath("http://localhost/a.mp3"));
			assertEquals(CacheItem.Status.QUEUED, cache.getStatus("http://localhost/b.mp3"));
			assertEquals(1234, cache.getItem("http://localhost/b.mp3").progress);
		}

		// A load of the file that is being saved starts once the save has ended.
		cache.setStatus("http://localhost/c.mp3", CacheItem.Status.ERROR);
		// Calling onStartCommand directly, without idling, leaves the started services visible.
		// Only the saver is expected, so the load waits for the save of late.dat.
		cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "late.dat"), 0, 0);
		cache.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "late.dat"), 0, 0);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(1, started.size());
		assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
		device.idle();
		// c was set before this save, so its ERROR status after the load shows that the load read
		// the file this save wrote.
		assertEquals("late.dat", cache.loadedFilename);
		assertEquals(CacheItem.Status.ERROR, cache.getStatus("http://localhost/c.mp3"));
	}

	@Test
	public void theRadioScreenLoadsItsCacheAndSyncsItWithTheDiskAndThePlayer()
	{
		// Without a network the screen has its list before the cache connects.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Device device = new Device();
		AudioCacheService cache = device.service(AudioCacheService.class);
		Radio86949 radio = Robolectric.buildActivity(Radio86949.class).setup().get();
		device.idle();
		assertEquals("Radio86949_cache.dat", cache.loadedFilename);

		// A file deleted behind the cache's back, and a station that plays.
		String[] files = app.getResources().getStringArray(R.array.Radio86949_track_files);
		// files[0] is marked downloaded with a path in the cache dir where no file exists.
		cache.setStatus(files[0], CacheItem.Status.DOWNLOADED);
		cache.setDownloaded(files[0], true);
		cache.setPath(files[0], new File(app.getCacheDir(), "gone.mp3").getPath());
		// Selecting track 1 plays it, so the next screen should see files[1] as STREAMING.
		radio.onTrackSelected(1);
		device.idle();
		// A second screen's setup is expected to clear the downloaded flag of files[0], whose file
		// is missing.
		Robolectric.buildActivity(Radio86949.class).setup();
		device.idle();

		assertFalse(cache.isDownloaded(files[0]));
		assertEquals(CacheItem.Status.STREAMING, cache.getStatus(files[1]));
	}

	@Test
	public void anItemBecomesTheRingtone() throws Exception
	{
		Device device = new Device();
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = base + "/a.mp3";
		builder.title = "Jingle";
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra("com.mivorio.dev137436.app441988.SetRingtoneService.AUDIO_ITEM", builder.build())
				.putExtra("com.mivorio.dev137436.app441988.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		device.idle();

		// Exactly one broadcast under this prefix is expected, and it is RINGTONE_SET.
		assertEquals("[RINGTONE_SET]", broadcasts("com.mivorio.dev137436.app441988.SetRingtoneService.").toString());
		// The default ringtone is read back; its media row should sit in Ringtones/ and hold
		// AUDIO.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		Cursor row = app.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("Ringtones/", row.getString(0));
		row.close();
		InputStream copy = app.getContentResolver().openInputStream(ringtone);
		// One byte longer than AUDIO, so a copy holding extra bytes gives a length over 20000 and
		// fails the comparison.
		byte[] bytes = new byte[AUDIO.length + 1];
		int length = 0;
		// Reads until read returns 0 or -1; once the buffer is full, a zero-length read returns 0
		// and ends the loop.
		for (int n; (n = copy.read(bytes, length, bytes.length - length)) > 0; )
			length += n;
		copy.close();
		assertArrayEquals(AUDIO, Arrays.copyOf(bytes, length));
	}
}
