// Stand-in for the player holder that the start-up, the preferences screen and the interstitial
// helper call, which this app does not ship: there is no player to create, refresh or release
// (see README).
package com.mivorio.dev137436.app441988;

import android.content.Context;

public final class PlayerHolder
{
	private PlayerHolder()
	{
	}

	public static void init(Context context)
	{
	}

	public static void update()
	{
	}

	public static void release(Context context)
	{
	}
}
