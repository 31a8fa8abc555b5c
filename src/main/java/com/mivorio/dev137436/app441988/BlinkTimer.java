package com.mivorio.dev137436.app441988;

import android.os.Handler;

/**
 * Runs a task every interval while running: its runnable re-posts itself after each run.
 */
public class BlinkTimer
{
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable runnable;

	public BlinkTimer(final Runnable task)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (running)
				{
					task.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
