/*
 * Robolectric tests of the default play mode preference and its settings screen, network checks
 * through the application's connectivity service, when the interstitial helper runs its action,
 * and pausing and resuming audio around an ad. Helper is a fake InterstitialHelperBase whose
 * constructor calls show at once and records "ad" and "action" in order, so each test reads the
 * order from its log. The audio test drives AudioService through a Device and idles it after each
 * command so queued work finishes before the checks.
 */
package com.mivorio.dev137436.app441988;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppAndAdsTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void choosingAPlayModeChangesTheSummaryAndTheDefault()
	{
		// With nothing stored yet, the default play mode starts as STREAM.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// Idling the main looper lets the preference fragment load before its preferences are
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
		ListPreference mode = (ListPreference) ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
		assertEquals("STREAM", mode.getSummary());

		// What the list's dialog does with a choice.
		if (mode.callChangeListener("DOWNLOAD"))
			mode.setValue("DOWNLOAD");

		assertEquals("DOWNLOAD", mode.getSummary());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
		// The toolbar's home item is expected to finish the screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theNetworkIsReadThroughTheApplication()
	{
		// Robolectric's connectivity shadow starts out connected; clearing the active network info
		// must make isAvailable false.
		assertTrue(NetworkUtils.isConnected());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetworkUtils.isAvailable());
	}

	static class Helper extends InterstitialHelperBase
	{
		final List<String> log = new ArrayList<String>();
		final RunTiming timing;
		final boolean hasAd;

		Helper(RunTiming timing, boolean hasAd)
		{
			this.timing = timing;
			this.hasAd = hasAd;
			// show runs inside the constructor, so the log already holds the outcome when new
			// returns; the activity passed is null, which the fake loadAd and showAd ignore.
			show(null, new Runnable()
			{
				@Override
				public void run()
				{
					log.add("action");
				}
			});
		}

		@Override
		protected boolean loadAd(Activity activity)
		{
			return hasAd;
		}

		@Override
		protected boolean showAd(Activity activity)
		{
			log.add("ad");
			return hasAd;
		}

		@Override
		protected boolean isAdReady()
		{
			return hasAd;
		}

		@Override
		protected RunTiming getRunTiming()
		{
			return timing;
		}
	}

	@Test
	public void theActionRunsOnceAtItsTiming()
	{
		assertEquals(Arrays.asList("action", "ad"), new Helper(RunTiming.RUN_BEFORE_SHOWING, true).log);
		assertEquals(Arrays.asList("ad", "action"), new Helper(RunTiming.RUN_AFTER_SHOWING, true).log);
		// When showAd reports failure, RUN_ON_CLOSED runs the action right after the attempt.
		assertEquals(Arrays.asList("ad", "action"), new Helper(RunTiming.RUN_ON_CLOSED, false).log);

		Helper onClosed = new Helper(RunTiming.RUN_ON_CLOSED, true);
		// For RUN_ON_CLOSED a failure callback after a shown ad does not run the action; only the
		// first close runs it, and the second close adds nothing.
		onClosed.onAdFailed();
		assertEquals(Arrays.asList("ad"), onClosed.log);
		onClosed.onAdClosed();
		onClosed.onAdClosed();
		assertEquals(Arrays.asList("ad", "action"), onClosed.log);

		// RUN_ON_CLOSED_OR_FAILED holds the action after a shown ad and runs it on the failure
		// callback.
		Helper onFailed = new Helper(RunTiming.RUN_ON_CLOSED_OR_FAILED, true);
		assertEquals(Arrays.asList("ad"), onFailed.log);
		onFailed.onAdFailed();
		assertEquals(Arrays.asList("ad", "action"), onFailed.log);
	}

	@Test
	public void audioPausedForAnAdResumesWithTheSameItem()
	{
		Device device = new Device();
		AudioService audio = device.service(AudioService.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/list", "Test");
		audio.setPlaylist(expander.addTracks(new String[] { "http://localhost/a", "http://localhost/b" },
				new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "LIVE_STREAM", "LIVE_STREAM" }).build());
		app.startService(new Intent(audio.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.mivorio.dev137436.app441988.extra.TRACK_INDEX", 1));
		device.idle();
		assertTrue(audio.isPlaying());

		InterstitialHelperBase.pauseAudioIfPlaying(app);
		device.idle();
		assertTrue(audio.isPaused());
		// Other apps' broadcasts reach none of the app's receivers.
		for (ShadowApplication.Wrapper receiver : shadowOf((Application) app).getRegisteredReceivers())
			assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);

		InterstitialHelperBase.resumeAudioIfPaused();
		device.idle();
		assertTrue(audio.isPlaying());
		assertSame(audio.getPlaylist().getItem(1), audio.getCurrentItem());
	}
}
