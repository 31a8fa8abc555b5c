/*
 * Drives Radio86949, AudioService, SoundboardService and Playlist under Robolectric, and checks
 * what the user sees and what the services report: button visibility, track title, time text,
 * notification texts, broadcasts and service state. Each test starts from setUp, which removes the
 * active network and creates a fresh Device. Screen tests open the activity through tapStation and
 * then act with click, tap or menu items. Service tests send action intents through start. Every
 * helper that acts ends with device.idle(), so queued work has run before the asserts read the
 * screen or the service.
 */
package com.mivorio.dev137436.app441988;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Prefix of the intent extra keys. Extras are read and written as EXTRA plus a key such as
	 * STATE, PLAYER_TYPE or TRACK_INDEX.
	 */
	private static final String EXTRA = "com.mivorio.dev137436.app441988.extra.";
	/**
	 * The Robolectric application that every helper uses for system services, broadcasts,
	 * preferences and starting services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Created fresh in setUp. Helpers call its idle after acting, and tests move time on with
	 * advance, in milliseconds.
	 */
	private Device device;
	/**
	 * Set by tapStation or directly by a test. click, tap, text and assertButtons all read views
	 * from it, so it must be set before any of them runs.
	 */
	private Radio86949 activity;

	@Before
	public void setUp()
	{
		// Without a network the station list is built at once from the arrays.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		device = new Device();
	}

	@Test
	public void aStationTapPlaysAndTheScreenFollowsTheService()
	{
		// Row 0 of the list built from the arrays. The asserts below expect its stream to be at
		// localhost:8000.
		tapStation(0);
		// Other apps' broadcasts do not reach the screen's receiver of the service's.
		for (ShadowApplication.Wrapper receiver : shadowOf((Application) app).getRegisteredReceivers())
			if (receiver.broadcastReceiver instanceof Radio86949.AudioServiceReceiver)
				assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
		// lastBroadcast returns the newest STATE_CHANGED broadcast, so this is the state the
		// service announced last, not the first one.
		Intent state = lastBroadcast("STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
		assertEquals(3, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		assertEquals("http://localhost:8000/stream", device.service(AudioService.class).getCurrentItem().uri);
		// assertButtons takes play visibility, then pause visibility: while playing, play is gone
		// and pause shows.
		assertButtons(View.GONE, View.VISIBLE);
		assertEquals("Mivorio Live", text(R.id.track_title));
		assertEquals(Arrays.asList("Mivorio Live (Playing)"), notifications());
		// 3000 ms after playback starts, the time text reads 0:03, that is, minutes and two-digit
		// seconds.
		device.advance(3000);
		assertEquals("0:03", text(R.id.time_current));

		click(R.id.pause);
		assertButtons(View.VISIBLE, View.GONE);
		assertEquals(Arrays.asList("Mivorio Live (Paused)"), notifications());
		// While paused the time text blinks: 500 ms later it is invisible, and after another 500
		// ms it is visible again.
		View time = activity.findViewById(R.id.time_current);
		device.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		device.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		device.advance(500);

		// Play is pressed after a further 500 ms, mid-blink. The asserts expect the time visible
		// and still at 0:03, so the paused time neither counted nor left the text hidden.
		click(R.id.play);
		assertButtons(View.GONE, View.VISIBLE);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("0:03", text(R.id.time_current));

		// Unlike pause, stop resets the time to 0:00, clears the title and removes the
		// notification.
		click(R.id.stop);
		assertButtons(View.VISIBLE, View.GONE);
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertEquals(0, notifications().size());
	}

	@Test
	public void theMenuSetsTheModesOfTheServicesListAndStops()
	{
		// The menu items below change the service's own Playlist object, which is read back
		// through getPlaylist after each pair of clicks.
		tapStation(1);
		AudioService service = device.service(AudioService.class);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		// The last chosen modes are also written to the preferences file named after
		// AudioActivity, as enum names under PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences prefs = app.getSharedPreferences(
				"com.mivorio.dev137436.app441988.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// The menu's stop goes through the service. idle lets it finish before the stopped state
		// and the cleared title are checked.
		shadowOf(activity).clickMenuItem(R.id.stop);
		device.idle();
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void theIndicatorsTurnShuffleOffAgainAndGoRoundTheRepeatModes()
	{
		tapStation(1);
		Playlist list = device.service(AudioService.class).getPlaylist();
		// The indicators are bare views that carry only their ids, so onClick is exercised by id
		// alone, without the layout's real views.
		View shuffle = new View(activity);
		shuffle.setId(R.id.indicator_shuffle);
		View repeat = new View(activity);
		repeat.setId(R.id.indicator_repeat);
		List<String> modes = new ArrayList<String>();
		// Shuffle is clicked twice and repeat three times, and each result is recorded as "shuffle
		// repeat". Shuffle toggles on and back off, while repeat cycles OFF, ONE_TRACK, ALL_TRACKS
		// and back to OFF.
		for (View indicator : new View[] { shuffle, shuffle, repeat, repeat, repeat })
		{
			activity.onClick(indicator);
			modes.add(list.shuffleMode + " " + list.repeatMode);
		}
		assertEquals(Arrays.asList("SHUFFLE OFF", "SEQUENTIAL OFF", "SEQUENTIAL ONE_TRACK", "SEQUENTIAL ALL_TRACKS",
				"SEQUENTIAL OFF"), modes);
	}

	@Test
	@Config(qualifiers = "h240dp")
	public void goToCurrentTrackShowsThePlayingRowOnATooShortScreen()
	{
		activity = Robolectric.buildActivity(Radio86949.class).setup().get();
		device.idle();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
		// findViewByPosition only returns rows that are laid out, so row 2 is scrolled to before
		// it is clicked to start playing.
		list.scrollToPosition(2);
		device.advance(100);
		rows.findViewByPosition(2).performClick();
		device.idle();
		list.scrollToPosition(0);
		device.advance(100);
		assertEquals(1, rows.findLastVisibleItemPosition());

		// With a track current, goto_current_track must bring row 2 fully into view and show no
		// toast.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		device.advance(100);
		assertEquals(2, rows.findLastCompletelyVisibleItemPosition());
		assertNull(ShadowToast.getLatestToast());

		// After stop there is no current track, and the same menu item shows a toast instead of
		// scrolling.
		click(R.id.stop);
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theServicePlaysPausesSeeksGoesOnAndStops()
	{
		// The service is driven without the screen: its playlist is set directly, and its actions
		// arrive as intents sent by start.
		AudioService service = device.service(AudioService.class);
		service.setPlaylist(playlist("a", "b", "live"));
		// Index 0 goes in the TRACK_INDEX extra. start leaves the extra out for -1, as it does for
		// every later action here.
		start(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals("http://localhost/a", service.getCurrentItem().uri);
		device.advance(20000);
		// From 20000 ms, skip moves to 35000 and rewind returns to 20000, so each step is 15000
		// ms.
		start(service.getSkipAction(), -1);
		assertEquals(35000, service.getPosition());
		start(service.getRewindAction(), -1);
		assertEquals(20000, service.getPosition());

		start(service.getPauseAction(), -1);
		// The 5000 ms spent paused do not count. Play resumes from 20000, so 1000 ms later the
		// position is 21000, not 26000.
		device.advance(5000);
		assertTrue(service.isPaused());
		assertEquals(20000, service.getPosition());
		assertEquals(Arrays.asList("a (Paused)"), notifications());
		start(service.getPlayAction(), -1);
		device.advance(1000);
		assertTrue(service.isPlaying());
		assertEquals(21000, service.getPosition());
		assertEquals(Arrays.asList("a (Playing)"), notifications());
		// Focus lost for a while comes back and plays on; lost for good it stays paused.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
				Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());

		// Next moves from a to b even though the service is paused.
		start(service.getNextAction(), -1);
		assertEquals("http://localhost/b", service.getCurrentItem().uri);
		// A track that ends goes on with the next; a live stream does not seek.
		device.advance(Device.MEDIA_DURATION);
		assertEquals("http://localhost/live", service.getCurrentItem().uri);
		device.advance(1000);
		start(service.getSkipAction(), -1);
		assertEquals(1000, service.getPosition());
		// The end of the list, repeat off, stops.
		device.advance(Device.MEDIA_DURATION);
		assertTrue(service.isStopped());
		assertEquals(0, notifications().size());

		// Previous, sent while stopped after the list ended, picks b, the track before the last
		// one, and starts it playing.
		start(service.getPreviousAction(), -1);
		assertEquals("http://localhost/b", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		start(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// A stopped service reports position -1.
		assertEquals(-1, service.getPosition());
		assertEquals(0, notifications().size());
	}

	@Test
	public void shuffleAndRepeatRules()
	{
		// With repeat OFF, next from the last index and previous from the first both return -1. A
		// failed next leaves the current index at 3.
		Playlist list = playlist("a", "b", "c", "d");
		list.setCurrentIndex(3);
		assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(3, list.getCurrentIndex());
		list.setCurrentIndex(0);
		assertEquals(-1, list.previous());

		// ONE_TRACK repeats only on AUTOMATIC advances: an ended track replays index 0, while a
		// MANUAL next moves on to 1.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(1, list.next(Playlist.AdvanceMode.MANUAL));

		// ALL_TRACKS wraps both ways: an automatic next from 3 gives 0, and previous from 0 gives
		// 3.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(3);
		assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(3, list.previous());

		// A shuffled round plays every other track once, then ends unless all tracks repeat.
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The round starts from index 3, which is current after the wrap, so three nexts must add
		// the other three indices.
		List<Integer> played = new ArrayList<Integer>(Arrays.asList(3));
		for (int i = 0; i < 3; ++i)
			played.add(list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(played));
		assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
		// played holds [3, x1, x2, x3]. After the round ends, previous returns x2 and a manual
		// next returns x3, so the shuffled order is kept for stepping back and forth.
		assertEquals(played.get(2).intValue(), list.previous());
		assertEquals(played.get(3).intValue(), list.next(Playlist.AdvanceMode.MANUAL));

		// New rounds never play a track twice in a row.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Twelve automatic advances span several four-track rounds, so every boundary between
		// rounds is checked as well.
		for (int i = 0; i < 12; ++i)
			assertNotEquals(list.getCurrentIndex(), list.next(Playlist.AdvanceMode.AUTOMATIC));
	}

	@Test
	public void theSoundboardRestartsASoundThatIsPlayedAgain()
	{
		// start sends an action to SoundboardService when its string contains "soundboard", so the
		// board's actions reach the board.
		SoundboardService board = device.service(SoundboardService.class);
		board.setPlaylist(playlist("boing"));
		start(board.getPlayAction(), 0);
		device.advance(5000);
		assertEquals(5000, board.getPosition());
		// Playing index 0 again while it plays restarts it: the position drops from 5000 to 0, and
		// still only one notification shows.
		start(board.getPlayAction(), 0);
		assertEquals(0, board.getPosition());
		assertEquals(Arrays.asList("boing (Playing)"), notifications());

		// Played again after it has ended, the sound plays from the start.
		device.advance(Device.MEDIA_DURATION);
		start(board.getPlayAction(), 0);
		device.advance(1000);
		// A position of 1000 after 1000 ms shows the sound restarted at 0 rather than resuming
		// from its end.
		assertEquals(1000, board.getPosition());
	}

	@Test
	public void aFailingSourceShowsTheErrorOnTheScreen()
	{
		// The shadow MediaPlayer throws IOException when this source, row 1's stream, is set on
		// it.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8001/stream"), new IOException());
		tapStation(1);
		// The error message names the station. The screen shows it in place of the track title,
		// and play shows again.
		assertEquals("Unable to play Mivorio Jazz", lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("Unable to play Mivorio Jazz", text(R.id.track_title));
		assertButtons(View.VISIBLE, View.GONE);

		// A stream that breaks off while playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Device.MEDIA_DURATION, 0);
			info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		// tap rather than tapStation, so the activity that already showed the first error is
		// reused.
		tap(0);
		assertEquals("Mivorio Live", text(R.id.track_title));
		device.advance(2000);
		assertEquals("Unable to play Mivorio Live", text(R.id.track_title));
		assertTrue(device.service(AudioService.class).isStopped());
		assertEquals(0, notifications().size());
	}

	/**
	 * Starts a new Radio86949 through its full setup, lets the list build, then taps a row.
	 */
	private void tapStation(int row)
	{
		activity = Robolectric.buildActivity(Radio86949.class).setup().get();
		device.idle();
		tap(row);
	}

	/**
	 * The RecyclerView has no row children until it is measured and laid out, here in a 1080 by
	 * 1920 frame. getChildAt(row) therefore indexes the rows shown after that layout.
	 */
	private void tap(int row)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		list.getChildAt(row).performClick();
		device.idle();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		device.idle();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertButtons(int play, int pause)
	{
		assertEquals(play, activity.findViewById(R.id.play).getVisibility());
		assertEquals(pause, activity.findViewById(R.id.pause).getVisibility());
	}

	/**
	 * Sends the action to the service its string names. Index -1 means no TRACK_INDEX extra. idle
	 * lets the service handle the intent before the caller asserts.
	 */
	private void start(String action, int index)
	{
		Intent intent = new Intent(action);
		intent.setClassName(app, action.contains("soundboard") ? SoundboardService.class.getName() : AudioService.class.getName());
		if (index != -1)
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		app.startService(intent);
		device.idle();
	}

	/**
	 * Scans every broadcast sent so far and keeps the last one whose action ends in ".broadcast."
	 * plus name. Returns null if none matches.
	 */
	private Intent lastBroadcast(String name)
	{
		Intent found = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if (intent.getAction().endsWith(".broadcast." + name))
				found = intent;
		}
		return found;
	}

	/**
	 * Collects each posted notification's EXTRA_TEXT for whole-list compares such as "a
	 * (Playing)". String.valueOf turns a missing text into "null".
	 */
	private List<String> notifications()
	{
		List<String> texts = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(nm).getAllNotifications())
			texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		return texts;
	}

	/**
	 * A list of audio files at localhost, one named "live" a live stream.
	 */
	private static Playlist playlist(String... names)
	{
		// Items are added in the order given, so index i in a test refers to names[i].
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
		expander.items = new ArrayList<AudioItem>();
		for (String name : names)
		{
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.uri = "http://localhost/" + name;
			builder.title = name;
			builder.type = name.equals("live") ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.AUDIO_FILE;
			expander.items.add(builder.build());
		}
		return expander.build();
	}
}
