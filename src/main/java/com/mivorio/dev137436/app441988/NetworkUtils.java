package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read through the application context.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	private static NetworkInfo getActiveNetwork()
	{
		Context context = MivorioApplication.getContext();
		if (context == null)
			return null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	/**
	 * True when a network exists and connecting is possible.
	 */
	public static boolean isAvailable()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isAvailable();
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean isConnected()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}
}
