/*
 * A playback service built on AudioService that turns intent actions into the base class's play,
 * pause, stop, skip, rewind and URL calls. Its action getters return fixed action strings.
 * onStartCommand matches incoming intents against the same strings, plus three more that only
 * appear there. Track lifecycle hooks do nothing. onPrepared marks the player as playing and shows
 * a notification. play restarts a sound from zero when one is already playing.
 */
package com.mivorio.dev137436.app441988;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{

    @Override
    final void ensureAudioFocus()
    {
        // focusState becomes Focused only after a granted request, so a refused request is tried
        // again on the next call. A null audioFocus helper leaves the state unchanged.
        if (focusState != FocusState.Focused && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev137436.app441988.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev137436.app441988.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev137436.app441988.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev137436.app441988.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev137436.app441988.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationId()
    {
        return 1;
    }

    @Override
    final int getForegroundId()
    {
        return 2;
    }

    /**
     * This hook and the other track callbacks below are empty, so track events cause no extra work
     * here.
     */
    @Override
    protected final void onTrackStarted()
    {
    }

    @Override
    protected final void onTrackLoaded(String url)
    {
    }

    @Override
    protected final void onTrackProgress(String url, long progress)
    {
    }

    @Override
    protected final void onTrackCompleted()
    {
    }

    @Override
    protected final void onTrackFailed()
    {
    }

    @Override
    protected final void onTrackPaused()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent does nothing. So does an action that matches none of the strings below.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app441988.soundboard.action.PLAY".equals(action))
            {
                play(intent);
            }
            else if ("com.mivorio.dev137436.app441988.soundboard.action.PAUSE".equals(action))
            {
                pause(true);
            }
            else if ("com.mivorio.dev137436.app441988.soundboard.action.SKIP".equals(action))
            {
                skip();
            }
            else if ("com.mivorio.dev137436.app441988.soundboard.action.STOP".equals(action))
            {
                stop();
            }
            else if ("com.mivorio.dev137436.app441988.soundboard.action.REWIND".equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev137436.app441988.soundboard.action.URL".equals(action))
            {
                loadUrl(intent);
            }
            else if ("com.mivorio.dev137436.app441988.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev137436.app441988.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        setPlayState(PlayState.Playing);
        // The notification text is the track title followed by the localized "playing" string in
        // parentheses.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    final void play(Intent intent)
    {
        // Seeking to 0 before calling the base play makes a repeated play of the current sound
        // start over. Players whose controls lack SEEK_TO just go on to the base play.
        if (playState == PlayState.Playing && playerControls != null && playerControls.supports(PlayerControls.Command.SEEK_TO))
            playerControls.seek(0);
        super.play(intent);
    }
}
