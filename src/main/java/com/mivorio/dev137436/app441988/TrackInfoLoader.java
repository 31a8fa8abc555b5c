package com.mivorio.dev137436.app441988;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to the listener.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, MediaInfo>
{
	public interface OnFinishListener
	{
		void onFinish(MediaInfo media);
	}

	private final OnFinishListener listener;

	protected TrackInfoLoader(OnFinishListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(MediaInfo media)
	{
		listener.onFinish(media);
	}
}
