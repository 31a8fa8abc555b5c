/*
 * A started and bound service that plays AudioItems with one MediaPlayer at a time. Commands
 * arrive as intent actions in onStartCommand. load makes a fresh player and prepares it
 * asynchronously, and onPrepared then moves to Playing. Every state change goes through
 * setPlayState, which drives the player, requests audio focus and broadcasts STATE_CHANGED. While
 * playing, a handler posts the position every second. Completion advances through the Playlist or
 * stops. Focus callbacks from AudioFocusHelper pause playback and, after a transient loss, resume
 * it through autoPlay.
 */
package com.mivorio.dev137436.app441988;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of its playlist with a MediaPlayer: assets from the playlist's folder, other
 * URIs as given. It holds audio focus while playing, runs in the foreground with a notification
 * and broadcasts its state, the now-playing text, the position, track changes and errors.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayState
	{
		Stopped, Preparing, Playing, Paused
	}

	enum FocusState
	{
		NoFocus, Focused
	}

	/**
	 * Action, broadcast and extra names are these prefixes plus a suffix, e.g. ACTION + "PLAY".
	 */
	private static final String ACTION = "com.mivorio.dev137436.app441988.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev137436.app441988.broadcast.";
	private static final String EXTRA = "com.mivorio.dev137436.app441988.extra.";
	private static final String CHANNEL_ID = "audio";
	/**
	 * How far SKIP and REWIND move within a track, in milliseconds.
	 */
	private static final int SEEK_STEP = 15000;

	/**
	 * Changed only through setPlayState, which also broadcasts each change.
	 */
	PlayState playState = PlayState.Stopped;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper audioFocus;
	PlayerControls playerControls;
	/**
	 * Taken from each start intent's PLAYER_TYPE extra when present, and echoed in every
	 * STATE_CHANGED broadcast.
	 */
	int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * Resume when audio focus comes back. A pause that the user asks for clears it.
	 */
	private boolean autoPlay;
	private String notificationText = "";
	private final Handler handler = new Handler();

	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The runnable reposts itself every 1000 ms while Playing, and its chain ends on the
			// first run after that; releasePlayer and onTrackPaused also remove it.
			if (playState == PlayState.Playing && currentItem != null)
			{
				onTrackProgress(currentItem.uri, getPosition());
				handler.postDelayed(this, 1000L);
			}
		}
	};

//region Actions

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getSkipAction()
	{
		return ACTION + "SKIP";
	}

	public String getRewindAction()
	{
		return ACTION + "REWIND";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

//endregion

//region Service

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The service is both the context for the system audio manager and the receiver of focus
		// changes.
		audioFocus = new AudioFocusHelper(this, this);
		// Android 8.0 and later require a channel before a notification can be posted on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// The current value is the default, so an intent without the extra keeps the last
			// player type.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			String action = intent.getAction();
			if (getPlayAction().equals(action))
				play(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getStopAction().equals(action))
				stop();
			else if (getSkipAction().equals(action))
				skip();
			else if (getRewindAction().equals(action))
				rewind();
			else if (getNextAction().equals(action))
				next();
			else if (getPreviousAction().equals(action))
				previous();
			else if ((ACTION + "URL").equals(action))
				loadUrl(intent);
			else if ((ACTION + "PAUSE_IF_PLAYING").equals(action))
				pauseIfPlaying();
			else if ((ACTION + "PLAY_IF_PAUSED").equals(action))
				playIfPaused(intent);
		}
		// START_NOT_STICKY: after the system kills the service, it is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (audioFocus != null)
			audioFocus.abandonFocus();
		stopForeground(true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
		super.onDestroy();
	}

//endregion

//region Commands

	/**
	 * Plays the playlist's item at TRACK_INDEX, by default the current one. The loaded item
	 * goes on when playing and resumes otherwise: paused, or ended while SoundboardService,
	 * whose completion hook does nothing, still counts it as playing.
	 */
	void play(Intent intent)
	{
		if (playlist == null)
			return;
		// The default is the playlist's current index; -1 (no current item) falls back to the
		// first item.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		if (index == -1)
			index = 0;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		// When the same item at the current index is already Paused or Playing, it resumes in
		// place; otherwise the item is loaded from its start.
		if (player != null && index == playlist.getCurrentIndex() && AudioItem.isSame(item, currentItem)
				&& (playState == PlayState.Paused || playState == PlayState.Playing))
		{
			if (!player.isPlaying())
				resume();
			return;
		}
		playlist.setCurrentIndex(index);
		load(item);
	}

	/**
	 * Plays the AUDIO_ITEM extra outside the playlist.
	 */
	void loadUrl(Intent intent)
	{
		// The playlist's index is left alone, so next and previous continue from the playlist's
		// own position.
		AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
		if (item != null)
			load(item);
	}

	/**
	 * Pauses a playing track; with updateNotification the notification says so.
	 */
	void pause(boolean updateNotification)
	{
		if (playState == PlayState.Playing)
		{
			// This is cleared before the state changes so a later focus gain does not resume;
			// onFocusLost sets it again afterwards.
			autoPlay = false;
			setPlayState(PlayState.Paused);
			if (updateNotification)
			{
				setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
				showNotification();
			}
			onTrackPaused();
		}
	}

	void stop()
	{
		releasePlayer();
		setPlayState(PlayState.Stopped);
		if (audioFocus != null)
			audioFocus.abandonFocus();
		focusState = FocusState.NoFocus;
		stopForeground(true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
	}

	void skip()
	{
		if (playerControls != null && playerControls.supports(PlayerControls.Command.SEEK_TO))
			seekTo(Math.min(getPosition() + SEEK_STEP, player.getDuration()));
	}

	void rewind()
	{
		if (playerControls != null && playerControls.supports(PlayerControls.Command.SEEK_TO))
			seekTo(Math.max(getPosition() - SEEK_STEP, 0));
	}

	void next()
	{
		// -1 means the playlist has no next item, and playback then stays as it is.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != -1)
			load(playlist.getCurrentItem());
	}

	void previous()
	{
		if (playlist != null && playlist.previous() != -1)
			load(playlist.getCurrentItem());
	}

	void pauseIfPlaying()
	{
		if (playState == PlayState.Playing)
			pause(true);
	}

	/**
	 * Resumes a paused track when it is the AUDIO_ITEM extra's (or there is none).
	 */
	void playIfPaused(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
		if (playState == PlayState.Paused && (item == null || AudioItem.isSame(item, currentItem)))
			resume();
	}

	/**
	 * Starts the current track again from its beginning.
	 */
	void resetPlayer()
	{
		if (playerControls != null && playerControls.supports(PlayerControls.Command.SEEK_TO))
			seekTo(0);
	}

//endregion

//region Player

	private void load(AudioItem item)
	{
		// The old player and its progress updates go first; playerControls stays null until the
		// new track reaches Playing.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setPlayState(PlayState.Preparing);
		// This runs after currentItem is set, so the broadcast text names the new track.
		sendNowPlayingText();
		try
		{
			if (item.isAsset())
			{
				String folder = playlist != null ? playlist.folder : null;
				// Assets resolve inside the playlist's folder: folder "sounds" and URI "a.mp3"
				// open "sounds/a.mp3".
				String path = (folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				fd.close();
			}
			else
			{
				player.setDataSource(item.uri);
			}
			onTrackLoaded(item.uri);
			// Preparation finishes on its own: onPrepared starts playback, or onError reports the
			// failure.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail(getString(R.string.unable_to_play, getTrackTitle()));
		}
	}

	private void releasePlayer()
	{
		// Removing the updater first keeps position broadcasts from reading a released player.
		handler.removeCallbacks(progressUpdater);
		playerControls = null;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void resume()
	{
		setPlayState(PlayState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
		onTrackStarted();
	}

	private void seekTo(int millis)
	{
		// Callers check playerControls first; it is null before a track reaches Playing.
		playerControls.seek(millis);
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "SEEK_POSITION", millis);
		sendBroadcast(intent);
	}

	private void fail(String message)
	{
		releasePlayer();
		setPlayState(PlayState.Stopped);
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
		// onTrackFailed gives up audio focus and the foreground state after the ERROR broadcast.
		onTrackFailed();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlayState(PlayState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
		onTrackStarted();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		onTrackCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(getString(R.string.unable_to_play, getTrackTitle()));
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	/**
	 * Drives the player into the state and broadcasts it: Playing starts the prepared player,
	 * Paused pauses it.
	 */
	void setPlayState(PlayState state)
	{
		if (player != null)
		{
			if (state == PlayState.Playing)
			{
				ensureAudioFocus();
				// Rebuilt on every move to Playing, with a flag that is false for live streams;
				// skip, rewind and resetPlayer consult it before seeking.
				playerControls = new PlayerControls(player, currentItem != null && !currentItem.type.isLiveStream());
				if (!player.isPlaying())
					player.start();
			}
			else if (state == PlayState.Paused && player.isPlaying())
			{
				player.pause();
			}
		}
		// The state is recorded and broadcast even when no player exists, as when stop runs after
		// releasePlayer.
		playState = state;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	void ensureAudioFocus()
	{
		// Focus is requested only when not already held; a refused request leaves NoFocus, so the
		// next move to Playing asks again.
		if (focusState != FocusState.Focused && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
			focusState = FocusState.Focused;
	}

	void onFocusLost(boolean transientLoss)
	{
		focusState = FocusState.NoFocus;
		if (playState == PlayState.Playing)
		{
			pause(true);
			// pause cleared autoPlay, so this must follow it: a transient loss leaves autoPlay
			// true for onFocusGained, and a permanent loss leaves it false.
			autoPlay = transientLoss;
		}
	}

	void onFocusGained()
	{
		focusState = FocusState.Focused;
		// The track resumes only if it is still Paused; autoPlay is cleared afterwards in every
		// case, so one regain resumes at most once.
		if (autoPlay && playState == PlayState.Paused)
			resume();
		autoPlay = false;
	}

//endregion

//region Track events

	protected void onTrackLoaded(String url)
	{
		Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	protected void onTrackStarted()
	{
		handler.removeCallbacks(progressUpdater);
		// Removing first keeps a second start from running two update chains; the first update
		// comes one second in.
		handler.postDelayed(progressUpdater, 1000L);
	}

	protected void onTrackProgress(String url, long progress)
	{
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "SEEK_POSITION", (int) progress);
		sendBroadcast(intent);
	}

	protected void onTrackPaused()
	{
		handler.removeCallbacks(progressUpdater);
	}

	/**
	 * Goes on with the next track that the playlist's modes give, or stops at the end.
	 */
	protected void onTrackCompleted()
	{
		// AUTOMATIC lets the playlist's repeat and shuffle modes pick the track; -1 at the end
		// leads to stop, which releases the player and the notification.
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC) != -1)
			load(playlist.getCurrentItem());
		else
			stop();
	}

	protected void onTrackFailed()
	{
		if (audioFocus != null)
			audioFocus.abandonFocus();
		focusState = FocusState.NoFocus;
		stopForeground(true);
	}

//endregion

//region Notification

	int getNotificationId()
	{
		// The plain and foreground notifications use different ids, 3 and 4; showNotification
		// cancels or replaces one when it shows the other.
		return 3;
	}

	int getForegroundId()
	{
		return 4;
	}

	void setNotificationText(String text)
	{
		notificationText = text;
	}

	/**
	 * Shows the notification text: in the foreground while playing, as a plain notification
	 * otherwise.
	 */
	void showNotification()
	{
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(AppInfo.getAppName(this, AppInfo.getAppNameResId(this)))
				.setContentText(notificationText)
				.setOngoing(playState == PlayState.Playing)
				.build();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// pause sets Paused before calling this, so a paused track takes the else branch: the
		// foreground state ends and a plain notification replaces it.
		if (playState == PlayState.Playing)
		{
			nm.cancel(getNotificationId());
			startForeground(getForegroundId(), notification);
		}
		else
		{
			stopForeground(true);
			nm.notify(getNotificationId(), notification);
		}
	}

//endregion

//region State

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlayState getPlayState()
	{
		return playState;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * The current item's title, else its URI.
	 */
	String getTrackTitle()
	{
		if (currentItem == null)
			return "";
		// A null or empty title falls back to the URI.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public String getNowPlayingText()
	{
		return currentItem != null ? getTrackTitle() : getString(R.string.no_track);
	}

	private void sendNowPlayingText()
	{
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
	}

	/**
	 * The position in the loaded track in milliseconds, -1 when none is loaded.
	 */
	public int getPosition()
	{
		// Stopped and Preparing report -1 instead of asking the player.
		return player != null && (playState == PlayState.Playing || playState == PlayState.Paused)
				? player.getCurrentPosition() : -1;
	}

	public boolean isActive()
	{
		return playState != PlayState.Stopped;
	}

	public boolean isPlaying()
	{
		return playState == PlayState.Playing;
	}

	public boolean isPaused()
	{
		return playState == PlayState.Paused;
	}

	public boolean isStopped()
	{
		return playState == PlayState.Stopped;
	}

	/**
	 * True when the current item comes over the network.
	 */
	public boolean isStreaming()
	{
		// Only http and https URIs count, since isDownloadable tests the scheme.
		return currentItem != null && currentItem.isDownloadable();
	}

//endregion
}
