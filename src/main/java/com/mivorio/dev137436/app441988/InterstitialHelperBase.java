package com.mivorio.dev137436.app441988;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Runs a caller's action at a point set by getRunTiming relative to showing an ad.
 */
public abstract class InterstitialHelperBase
{
	boolean enabled = true;
	private Runnable pendingAction;

	/**
	 * Static, so audio pause and resume state is shared by all helpers.
	 */
	static boolean pausedAudio;
	static AudioItem pausedItem;
	private static boolean serviceRunning;
	private static AudioServiceReceiver stateReceiver;

	private static Context appContext;

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent == null ? null : intent.getAction();
			// Comparing against the literal keeps a null action from throwing.
			if ("com.mivorio.dev137436.app441988.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.STATE");
				// valueOf throws if the extra is missing or is not a PlayState name.
				AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);
				switch (state)
				{
					case Paused:
						// Only the first Paused state after a pause request records the item.
						if (pausedAudio)
						{
							pausedItem = intent.getParcelableExtra("com.mivorio.dev137436.app441988.extra.CURRENT_ITEM");
							pausedAudio = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	public final boolean show(Activity activity, final Runnable onClosed)
	{
		// Each call replaces any earlier action.
		pendingAction = onClosed;
		if (getRunTiming() == RunTiming.RUN_BEFORE_SHOWING)
		{
			// The action is cleared as it runs, so the later call in this method does nothing.
			runPendingAction();
			PlayerHolder.update();
		}

		boolean shown = showAd(activity);
		if (!shown || getRunTiming() == RunTiming.RUN_AFTER_SHOWING)
		{
			// We are either not showing an ad or we're not waiting for it to close,
			// so pending action can run immediately
			runPendingAction();
			PlayerHolder.update();
		}

		return shown;
	}

	protected abstract boolean loadAd(Activity activity);

	protected abstract boolean showAd(Activity activity);

	protected abstract boolean isAdReady();

	protected abstract RunTiming getRunTiming();

	protected void onActivityShown(final Activity activity)
	{
	}

	protected final void onAdFailed()
	{
		// With RUN_ON_CLOSED the action stays pending after a failure.
		if (getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED)
			runPendingAction();
		PlayerHolder.update();
	}

	protected final void onAdClosed()
	{
		if (getRunTiming() == RunTiming.RUN_ON_CLOSED
				|| getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED)
			runPendingAction();
		PlayerHolder.update();
	}

	private void runPendingAction()
	{
		if (pendingAction != null)
		{
			Runnable action = pendingAction;
			// Cleared before it runs, so it runs at most once per show and an action that calls
			// show again keeps the new action.
			pendingAction = null;
			action.run();
		}
	}

	/**
	 * Asks the audio service to pause any active audio session.
	 */
	protected static void pauseAudioIfPlaying(Context context)
	{
		appContext = context;
		// The receiver is registered before the service starts, so the Paused broadcast is not
		// missed.
		registerStateReceiver(context);
		pausedAudio = true;

		Intent pauseIntent = new Intent("com.mivorio.dev137436.app441988.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class);
		// startService returns null when the service does not exist.
		serviceRunning = context.startService(pauseIntent) != null;

		if (!serviceRunning)
		{
			// AudioService not running
			appContext = null;
			pausedAudio = false;
			unregisterStateReceiver(context);
		}
	}

	static void registerStateReceiver(Context context)
	{
		// At most one receiver is registered at a time.
		if (stateReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app441988.broadcast.STATE_CHANGED");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			// RECEIVER_NOT_EXPORTED keeps other apps from delivering this action; the three-argument
			// registerReceiver exists from API 33.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				context.registerReceiver(stateReceiver, audioFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(stateReceiver, audioFilter);
		}
	}

	static void unregisterStateReceiver(Context context)
	{
		if (stateReceiver != null)
		{
			try
			{
				context.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			// Cleared even if unregistering failed, so the next register creates a new receiver.
			stateReceiver = null;
		}
	}

	/**
	 * Resumes audio that was paused by pauseAudioIfPlaying.
	 */
	protected static void resumeAudioIfPaused()
	{
		Context context = appContext;
		if (context != null && serviceRunning)
		{
			unregisterStateReceiver(context);
			// A null item means no Paused broadcast arrived. Clearing pausedAudio makes a late
			// broadcast be ignored.
			if (pausedItem != null)
			{
				Intent playIntent = new Intent("com.mivorio.dev137436.app441988.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
				playIntent.putExtra("com.mivorio.dev137436.app441988.extra.AUDIO_ITEM", pausedItem);
				context.startService(playIntent);
				pausedItem = null;
			}
			else
				pausedAudio = false;
		}
		// Always cleared, so a second resume does nothing.
		appContext = null;
	}
}
