package com.mivorio.dev137436.app441988;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Finds the theme a screen runs with.
 */
public final class ThemeHelper
{
	private ThemeHelper()
	{
	}

	/**
	 * The activity's own theme from the manifest, else the application's.
	 */
	public static int getThemeId(Activity activity)
	{
		try
		{
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return activity.getApplicationInfo().theme;
		}
	}
}
