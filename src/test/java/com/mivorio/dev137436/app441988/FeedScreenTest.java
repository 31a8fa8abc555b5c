/*
 * Runs the feed screen against a local server whose feed body is rebuilt on every request from the
 * current entries and whose requests are counted. Tests open, refresh and close the screen through
 * Robolectric and Device, then compare the rows it shows, the rows in the feed provider and the
 * number of fetches. The counts pin down when the screen fetches: on first open, on the refresh
 * item, and after the stored last update has aged.
 */
package com.mivorio.dev137436.app441988;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The feed screen against a feed server of the test's own: the shipped screen reads its feed URL
 * from a resource, so a subclass gives it this server's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedScreenTest
{
	/**
	 * The activity is instantiated by Robolectric, so TestFeed takes the URL from this static
	 * field set in startServer.
	 */
	static String feedUrl;

	public static class TestFeed extends YouTube24601
	{
		@Override
		protected String getFeedUrl()
		{
			return feedUrl;
		}
	}

	/**
	 * Counts every feed request, so tests can tell which actions fetched.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Written on the test thread and read on the server's handler thread.
	 */
	private volatile String entries;
	private HttpServer server;
	private Device device;

	@Before
	public void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/feeds/videos.xml", exchange -> {
			requests.incrementAndGet();
			// Built per request, so changing entries between refreshes changes the next response.
			byte[] body = ("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:yt='http://www.youtube.com/xml/schemas/2015'"
					+ " xmlns:media='http://search.yahoo.com/mrss/'><title>The channel</title>" + entries + "</feed>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		feedUrl = "http://localhost:" + server.getAddress().getPort() + "/feeds/videos.xml?channel_id=UCtest";
		device = new Device();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** An entry published on the given day of May 2024. */
	private String entry(String id, int day)
	{
		// Days must be 1 to 9 because the day is appended after a literal "0". media:title differs
		// from title, so the shown text tells which one the screen uses.
		return "<entry><yt:videoId>" + id + "</yt:videoId><title>Video " + id + "</title><published>2024-05-0" + day
				+ "T10:20:30+00:00</published><media:group><media:title>Other</media:title><media:thumbnail url='"
				+ thumb(id) + "'/><media:description>About " + id + "</media:description></media:group></entry>";
	}

	private String thumb(String id)
	{
		// The URL is only stored and compared; no context serves images.
		return "http://localhost:" + server.getAddress().getPort() + "/" + id + ".png";
	}

	private ActivityController<TestFeed> open()
	{
		ActivityController<TestFeed> screen = Robolectric.buildActivity(TestFeed.class).setup();
		device.idle();
		return screen;
	}

	private void close(ActivityController<TestFeed> screen)
	{
		screen.pause().stop().destroy();
		device.idle();
	}

	private void refresh(TestFeed activity)
	{
		shadowOf(activity).clickMenuItem(R.id.refresh);
		device.idle();
	}

	/** The row texts the list shows: title, date and description of each. */
	private static List<String> shown(TestFeed activity)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Measuring with 0, 0 specs and laying out at 1080 × 1920 makes the list create its rows
		// so their texts can be read.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); ++i)
		{
			// Three texts per row, so index 3 is the second row's title.
			for (int id : new int[] { R.id.title, R.id.date, R.id.description })
				texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	@Test
	public void theFeedIsFetchedIntoTheProviderAndShown()
	{
		entries = entry("b", 2) + entry("a", 1);
		TestFeed activity = Robolectric.buildActivity(TestFeed.class).setup().get();
		View progress = activity.findViewById(R.id.progress);
		// Still visible right after setup because the fetch only runs during idle.
		assertEquals(View.VISIBLE, progress.getVisibility());

		device.idle();
		assertEquals(View.GONE, progress.getVisibility());
		// Expected order follows the feed, b before a.
		assertEquals(Arrays.asList("Video b", "2024-05-02 10:20:30", "About b", "Video a", "2024-05-01 10:20:30", "About a"),
				shown(activity));
		// The first provider row is expected to hold b's thumbnail URL.
		Cursor items = activity.getContentResolver().query(FeedContract.Items.CONTENT_URI, new String[] { "thumb" }, null,
				null, null);
		items.moveToFirst();
		assertEquals(thumb("b"), items.getString(0));
		items.close();
		assertEquals(1, requests.get());
	}

	@Test
	public void reopeningWithinFiveMinutesDoesNotFetchButTheRefreshItemAndAnOlderUpdateDo()
	{
		entries = entry("a", 1);
		// The first open fetches; reopening at once leaves the count at 1, and refresh raises it
		// to 2.
		close(open());
		ActivityController<TestFeed> screen = open();
		assertEquals(1, requests.get());
		assertEquals("Video a", shown(screen.get()).get(0));

		refresh(screen.get());
		assertEquals(2, requests.get());
		close(screen);

		ContentValues values = new ContentValues();
		Date sixMinutesAgo = new Date(new Date().getTime() - 6 * 60000);
		// Moving last_update six minutes back should make the next open fetch, so the count
		// reaches 3.
		values.put("last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(sixMinutesAgo));
		assertEquals(1, screen.get().getContentResolver().update(FeedContract.Feeds.CONTENT_URI, values, null, null));
		open();
		assertEquals(3, requests.get());
	}

	@Test
	public void aRefreshDropsTheEntriesNoLongerInTheFeedAndAddsNewOnes()
	{
		entries = entry("b", 2) + entry("a", 1);
		TestFeed activity = open().get();

		// After the refresh, a is dropped and c added, leaving two rows, that is six texts.
		entries = entry("c", 3) + entry("b", 2);
		refresh(activity);
		List<String> texts = shown(activity);
		assertEquals(Arrays.asList("Video c", "Video b"), Arrays.asList(texts.get(0), texts.get(3)));
		assertEquals(6, texts.size());
	}

	@Test
	public void aFailedFetchEndsTheRefreshAndKeepsTheStoredRows()
	{
		entries = entry("a", 1);
		TestFeed activity = open().get();
		List<String> before = shown(activity);

		// With the server stopped the fetch fails; the refresh item should lose its action view
		// and the rows stay as before.
		server.stop(0);
		refresh(activity);
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
		assertEquals(before, shown(activity));
	}
}
