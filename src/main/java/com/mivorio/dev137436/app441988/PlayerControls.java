package com.mivorio.dev137436.app441988;

import android.media.MediaPlayer;

/**
 * What the prepared player of the current item can do: a live stream cannot seek.
 */
public class PlayerControls
{
	public enum Command
	{
		SEEK_TO
	}

	private final MediaPlayer player;
	private final boolean seekable;

	PlayerControls(MediaPlayer player, boolean seekable)
	{
		this.player = player;
		this.seekable = seekable;
	}

	public boolean supports(Command command)
	{
		return command == Command.SEEK_TO && seekable;
	}

	public void seek(int millis)
	{
		player.seekTo(millis);
	}
}
