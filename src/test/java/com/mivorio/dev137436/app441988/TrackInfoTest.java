/*
 * Exercises the "Track info" action of the radio screen's row context menu against a status page
 * served from localhost, and against an asset track's title tag. station() starts an HttpServer
 * that answers with whatever the page field holds and counts fetches in pageReads, so tests can
 * assert both the dialog's texts and how often the page was read. openRadio builds Radio86949 and
 * swaps the first playlist item's URI for the local stream, askTrackInfo picks the first
 * context-menu item of a row, and dialogTexts gathers the visible texts of the latest dialog.
 * stopStation runs after each test to stop the server and reset DataSource.
 */
package com.mivorio.dev137436.app441988;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from a row's context menu: a live station's status page, an asset track's title tag.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Expected multi-line texts are joined with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The server's handler thread increments this while the test thread reads it, hence the atomic
	 * counter.
	 */
	private final AtomicInteger pageReads = new AtomicInteger();
	/**
	 * Written by the test thread and read by the handler thread, so it is volatile.
	 */
	private volatile String page;
	private HttpServer server;
	private Device device;
	private ActivityController<Radio86949> controller;

	@After
	public void stopStation()
	{
		if (server != null)
			server.stop(0);
		DataSource.reset();
	}

	/** A station on localhost whose /7.html answers page; the URI of its stream. */
	private String station() throws Exception
	{
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Only /7.html is served, yet station() returns a /stream URI; the tests expect a lookup
		// on that URI to read this page exactly once.
		server.createContext("/7.html", exchange -> {
			pageReads.incrementAndGet();
			byte[] body = page.getBytes("UTF-8");
			// The length is the byte count of the UTF-8 body, not the string's length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/stream";
	}

	/** The radio screen, its list built from the arrays, with the first station at uri when given. */
	private void openRadio(String uri)
	{
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		device = new Device();
		controller = Robolectric.buildActivity(Radio86949.class).setup();
		device.idle();
		if (uri == null)
			return;
		// The list is changed in place, and title, description and type are copied from item 0, so
		// the row keeps its text and only its URI changes.
		List<AudioItem> items = ((PlaylistAdapter) list().getAdapter()).playlist.items;
		AudioItem.Builder live = new AudioItem.Builder();
		live.uri = uri;
		live.title = items.get(0).title;
		live.description = items.get(0).description;
		live.type = items.get(0).type;
		items.set(0, live.build());
	}

	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// A RecyclerView has no child rows until it is measured and laid out; without this,
		// getChildAt returns null. The 1080x1920 size is large enough to hold rows 0 and 2.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	/** Long-presses the row and picks "Track info" from its context menu. */
	private void askTrackInfo(int row)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		list().getChildAt(row).createContextMenu(menu);
		MenuItem item = menu.getItem(0);
		// Asserting the title makes a reordered menu fail here rather than silently select another
		// action.
		assertEquals("Track info", item.getTitle().toString());
		controller.get().onContextItemSelected(item);
	}

	/** The texts that the track info dialog shows, in order; none when it is not showing. */
	private static List<String> dialogTexts()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<String>();
		// A dismissed or cancelled dialog yields an empty list.
		if (dialog.isShowing())
			collect(dialog.findViewById(R.id.scrollview), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts)
	{
		// Views that are invisible or gone are skipped together with their children, so sections
		// the dialog hides do not show up in the list.
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		// The instanceof test runs on every pass, so a plain view goes through zero iterations.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i)
			collect(((ViewGroup) view).getChildAt(i), texts);
	}

	@Test
	public void statusPageIsReadIntoMediaInfo() throws Exception
	{
		device = new Device();
		String uri = station();
		String unreachable;
		// The socket releases its free port when the block ends, leaving a URI that nothing
		// listens on.
		try (ServerSocket socket = new ServerSocket(0))
		{
			unreachable = "http://localhost:" + socket.getLocalPort() + "/stream";
		}
		final List<Object> told = new ArrayList<Object>();
		// The callback records each call in order: an HTML result as "uri code", then the resolved
		// MediaInfo.
		MediaResolver.Callback callback = new MediaResolver.Callback()
		{
			@Override
			public void onMediaResolved(MediaInfo media)
			{
				told.add(media);
			}

			@Override
			public void onHtmlReceived(String uri, int code)
			{
				told.add(uri + " " + code);
			}
		};

		page = "<html><body>3,1,7,32,2,128,Night Moves, Live</body></html>";
		new MediaResolver(callback).execute(uri);
		device.idle();
		// Code 0 marks a page that parsed. The six leading numbers map in order to current,
		// status, peak, max, unique and bitrate, and everything after the sixth comma is the
		// title, commas included.
		assertEquals(uri + " 0", told.get(0));
		MediaInfo media = (MediaInfo) told.get(1);
		assertEquals("Night Moves, Live", media.getTitle());
		assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128), Arrays.asList(media.currentListeners, media.status,
				media.peakListeners, media.maxListeners, media.uniqueListeners, media.bitrate));

		told.clear();
		page = "<html><body>Welcome, listener</body></html>";
		new MediaResolver(callback).execute(uri);
		device.idle();
		// A page without the numbers gives code -1 and an empty MediaInfo.
		assertEquals(Arrays.asList(uri + " -1", MediaInfo.empty()), told);

		told.clear();
		new MediaResolver(callback).execute(unreachable);
		device.idle();
		// A refused connection gives code -3 and again an empty MediaInfo.
		assertEquals(Arrays.asList(unreachable + " -3", MediaInfo.empty()), told);
	}

	@Test
	public void liveStationShowsItsStatusAcrossARotation() throws Exception
	{
		openRadio(station());
		page = "<html><body>3,1,7,32,2,128,Night Moves</body></html>";
		askTrackInfo(0);
		device.idle();
		// "Listeners: 3 (2 unique)" combines current listeners 3 with unique listeners 2 from the
		// page above.
		List<String> texts = Arrays.asList("Mivorio Live" + NL + NL + "Night Moves", "Station",
				"Station is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 7" + NL
						+ "Maximum listeners: 32" + NL + "Bitrate: 128 kbps",
				"Description", "Music and talk around the clock.");
		assertEquals(texts, dialogTexts());

		// Recreating the activity must restore the same dialog from the result already fetched:
		// pageReads stays at 1.
		controller.recreate();
		device.idle();
		assertEquals(texts, dialogTexts());
		assertEquals(1, pageReads.get());
	}

	@Test
	public void badStatusPageShowsTitleAndDescriptionAndIsNotReadAgain() throws Exception
	{
		openRadio(station());
		page = "<html><body>Welcome</body></html>";
		// With an unparsable page, no Station section appears, only the title and the description.
		List<String> texts = Arrays.asList("Mivorio Live", "Description", "Music and talk around the clock.");
		askTrackInfo(0);
		device.idle();
		assertEquals(texts, dialogTexts());

		// button1 is the dialog's positive button; asking again afterwards must reuse the earlier
		// failed result and not fetch the page a second time.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		askTrackInfo(0);
		device.idle();
		assertEquals(texts, dialogTexts());
		assertEquals(1, pageReads.get());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
	{
		openRadio(station());
		page = "<html><body>3,1,7,32,2,128,Night Moves</body></html>";
		askTrackInfo(0);
		// Before the device idles, the lookup has not run, and the latest dialog is the progress
		// dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(ProgressDialog.class, progress.getClass());
		progress.cancel();
		device.idle();
		// No result dialog follows the cancel, and the page is never fetched.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		assertEquals(0, pageReads.get());
	}

	@Test
	public void assetTrackShowsItsTitleTag() throws Exception
	{
		String path = "Radio86949/radio_playlist_441988_137436_86949/station_id.mp3";
		// The transform turns the asset's file descriptor into "asset at <offset>", so the
		// metadata registered under that key is found when the retriever opens the asset at the
		// same start offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		try (AssetFileDescriptor fd = context.getAssets().openFd(path))
		{
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + fd.getStartOffset()),
					MediaMetadataRetriever.METADATA_KEY_TITLE, "Mivorio Station ID");
		}
		// The playlist is left as built, so row 2 is the asset track.
		openRadio(null);
		askTrackInfo(2);
		device.idle();
		assertEquals("Station ID" + NL + NL + "Mivorio Station ID", dialogTexts().get(0));
	}
}
