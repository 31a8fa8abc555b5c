package com.mivorio.dev137436.app441988;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. This build links to the Android market; the Amazon and alternate store
 * flags are off.
 */
public final class MarketUtils
{
	private MarketUtils()
	{
	}

	public static boolean isAmazonBuild()
	{
		return false;
	}

	public static boolean isAlternateMarketEnabled()
	{
		return false;
	}

	/**
	 * The package name in a "details?id=…" sublink, "" when it has none.
	 */
	public static String getAmazonAppId(String sublink)
	{
		String prefix = "details?id=";
		if (sublink == null || !sublink.startsWith(prefix))
			return "";
		String id = sublink.substring(prefix.length());
		int end = id.indexOf('&');
		return end == -1 ? id : id.substring(0, end);
	}

	/**
	 * The alternate store's web link for the sublink's app, null when the sublink names none.
	 */
	public static String getMarketLink(Context context, String sublink)
	{
		String appId = getAmazonAppId(sublink);
		return appId.length() > 0 ? "http://www.amazon.com/gp/mas/dl/android?p=" + appId : null;
	}

	/**
	 * Views the uri, else the fallback, else tells the user that neither could be opened.
	 */
	public static void openMarketUri(Context context, String uri, String fallbackUri)
	{
		try
		{
			startView(context, uri);
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				startView(context, fallbackUri);
			}
			catch (ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void startView(Context context, String uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
