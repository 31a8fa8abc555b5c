/*
 * Turns a millisecond position into minutes and zero-padded seconds for display.
 */
package com.mivorio.dev137436.app441988;

import java.util.Locale;

public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as "m:ss", e.g. 83000 as "1:23".
	 */
	public static String format(int millis)
	{
		// Negative input counts as zero, and leftover milliseconds are dropped, so 83999 still
		// gives 1:23.
		int seconds = Math.max(0, millis) / 1000;
		// Minutes never roll over into hours, so 3600000 gives 60:00.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
