package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for audio focus for the audio service and tells it when focus is lost or comes back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(Context context, AudioService service)
	{
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/**
	 * True when focus for the stream was granted.
	 */
	public boolean requestFocus(int stream)
	{
		return audioManager != null && audioManager.requestAudioFocus(this, stream,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandonFocus()
	{
		if (audioManager != null)
			audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				service.onFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				service.onFocusLost(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				service.onFocusLost(true);
				break;
			default:
				break;
		}
	}
}
