/*
 * Checks Radio86949_PlaylistManager, which loads, saves and expands playlists in response to
 * intents and reports each outcome as a broadcast. Each such broadcast has an action starting with
 * MANAGER and an optional STATUS extra holding a PlaylistManagerStatus name. Tests either start
 * the activity and let it drive the manager, or build the service and call onHandleIntent
 * directly, in some cases after a CANCEL sent through onStartCommand. broadcasts() reads and then
 * clears these broadcasts, so each check sees only what the step just before it sent.
 */
package com.mivorio.dev137436.app441988;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest
{
	/**
	 * Prefix of the manager's actions and broadcasts. broadcasts() strips it off, so results read
	 * like "broadcast.PLAYLIST_LOADED null".
	 */
	private static final String MANAGER = "com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev137436.app441988.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Turns each manager broadcast into its action suffix plus STATUS, which reads "null" when
	 * absent. Clearing afterwards keeps the next call from seeing these again.
	 */
	private List<String> broadcasts()
	{
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (intent.getAction().startsWith(MANAGER))
				actions.add(intent.getAction().substring(MANAGER.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
		}
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	@Test
	public void theFirstStartExpandsAndSavesTheListAndTheNextLoadsIt()
	{
		Device device = new Device();
		Radio86949 radio = Robolectric.buildActivity(Radio86949.class).setup().get();
		device.idle();

		List<String> sent = broadcasts();
		// On a first start no file has been saved yet, so the first broadcast is a failed load
		// with NOT_FOUND. The list is then expanded and saved.
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", sent.get(0));
		assertTrue(sent.contains("broadcast.PLAYLIST_EXPANDED null"));
		assertTrue(sent.contains("broadcast.PLAYLIST_SAVED null"));
		int rows = app.getResources().getStringArray(R.array.Radio86949_track_titles).length;
		assertEquals(rows, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// With the network left on, the refresh item exists, unlike in RadioListTest. After idle
		// it carries no action view.
		assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh).getActionView());

		// A second activity finds the file saved by the first, so its first broadcast is a
		// successful load.
		Radio86949 next = Robolectric.buildActivity(Radio86949.class).setup().get();
		device.idle();
		assertEquals("broadcast.PLAYLIST_LOADED null", broadcasts().get(0));
		assertEquals(rows, ((RecyclerView) next.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	/**
	 * Builds a fresh manager and runs one LOAD synchronously, with maxAge in milliseconds. With
	 * cancelFirst, a CANCEL goes through onStartCommand first, so the load runs after a cancel.
	 */
	private Radio86949_PlaylistManager load(String fileName, long maxAge, boolean cancelFirst)
	{
		Radio86949_PlaylistManager manager = Robolectric.buildService(Radio86949_PlaylistManager.class).create().get();
		if (cancelFirst)
			manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		return manager;
	}

	@Test
	public void aSavedListLoadsWithEveryRowAndField()
	{
		// Every field the expander offers is set, and the current index is 1, so the loaded list
		// can be compared field by field.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/list", "Title");
		expander.author = "Author";
		expander.description = "Description";
		expander.imageUrl = "http://localhost/image.png";
		expander.link = "http://localhost/";
		expander.ownerClassName = "Owner";
		expander.updateType = Playlist.UpdateType.AUTOMATIC;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist saved = expander.addTracks(new String[] { "a.mp3", "http://localhost/b" }, new String[] { "A", "B" },
				new String[] { "First", "Second" }, new String[] { "AUDIO_FILE", "LIVE_STREAM" }).build();
		saved.setCurrentIndex(1);
		// SAVE writes the manager's current playlist, so that playlist is set before the save and
		// cleared after it. The list checked below can then only come from LOAD.
		Radio86949_PlaylistManager.setCurrentPlaylist(saved);
		Robolectric.buildService(Radio86949_PlaylistManager.class).create().get()
				.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
		Radio86949_PlaylistManager.setCurrentPlaylist(null);

		// A maximum age of 86400000 ms (one day) lets the file saved just now count as fresh.
		load("list.json", 86400000L, false);

		Playlist loaded = Radio86949_PlaylistManager.getCurrentPlaylist();
		assertEquals(PlaylistManagerStatus.FRESH, Radio86949_PlaylistManager.getStoredStatus(app));
		assertEquals(saved.items, loaded.items);
		assertTrue(saved.matches(loaded));
		assertEquals(saved.id, loaded.id);
		assertEquals(saved.folder, loaded.folder);
		// The remaining fields are joined into one string and compared in a single assert. created
		// must survive the round trip unchanged.
		assertEquals("Title Author Description http://localhost/image.png http://localhost/ AUTOMATIC SHUFFLE ALL_TRACKS 1 " + saved.created,
				loaded.title + " " + loaded.author + " " + loaded.description + " " + loaded.imageUrl + " " + loaded.link + " "
						+ loaded.updateType + " " + loaded.shuffleMode + " " + loaded.repeatMode + " " + loaded.getCurrentIndex() + " " + loaded.created);
	}

	@Test
	public void aLoadOrExpansionThatCannotGiveAListSaysWhy() throws Exception
	{
		load("missing.json", 86400000L, false);
		assertEquals("[broadcast.PLAYLIST_NOT_LOADED NOT_FOUND]", broadcasts().toString());

		// A hand-written file with timestamp 1000 is reported STALE under the one-day limit, but
		// loads under a limit of 0.
		FileOutputStream old = app.openFileOutput("old.json", 0);
		old.write("{\"timestamp\":1000,\"path\":\"p\",\"items\":[]}".getBytes("UTF-8"));
		old.close();
		load("old.json", 86400000L, false);
		assertEquals("[broadcast.PLAYLIST_NOT_LOADED STALE]", broadcasts().toString());
		// Without a maximum age any written list is fresh.
		load("old.json", 0L, false);
		assertEquals("[broadcast.PLAYLIST_LOADED null]", broadcasts().toString());

		// Content that does not parse gives ERROR_LOADING, still under PLAYLIST_NOT_LOADED.
		FileOutputStream bad = app.openFileOutput("bad.json", 0);
		bad.write("not a playlist".getBytes("UTF-8"));
		bad.close();
		load("bad.json", 86400000L, false);
		assertEquals("[broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts().toString());

		// An empty file name is reported under broadcast.ERROR instead of PLAYLIST_NOT_LOADED.
		load("", 86400000L, false);
		assertEquals("[broadcast.ERROR ERROR_LOADING]", broadcasts().toString());

		// A CANCEL before the load turns it into ERROR CANCELLED_LOADING, even for a file that
		// loaded with limit 0 just above.
		load("old.json", 0L, true);
		assertEquals("[broadcast.ERROR CANCELLED_LOADING]", broadcasts().toString());

		// An expansion after a cancel, before any expander exists, is cancelled and says so once.
		Radio86949_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Test/list", "Title").build());
		Radio86949_PlaylistManager manager = Robolectric.buildService(Radio86949_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND"));
		assertEquals("[broadcast.ERROR CANCELLED_EXPANDING]", broadcasts().toString());
		// The cancel status is also stored, and getStoredStatus reads it back from the
		// application.
		assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Radio86949_PlaylistManager.getStoredStatus(app));
	}
}
