package com.mivorio.dev137436.app441988;

import android.content.Context;

/**
 * The app's name, as its manifest label gives it.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId)
	{
		return resId > 0 ? context.getString(resId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
