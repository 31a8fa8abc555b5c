// Stand-in for the ad network, which this app does not ship: no banner or interstitial ad is ever
// shown, and the held interstitial helper answers "no ad" (see README).
package com.mivorio.dev137436.app441988;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
	static final InterstitialHelperBase interstitial = new NoAdInterstitialHelper(RunTiming.RUN_ON_CLOSED_OR_FAILED);

	private AdManager()
	{
	}

	/**
	 * There is no banner: the ad's place is hidden.
	 */
	public static void showBanner(Activity activity, LinearLayout layout)
	{
		if (layout != null)
			layout.setVisibility(View.GONE);
	}

	/**
	 * Arms the interstitial again.
	 */
	public static void resetInterstitial()
	{
		interstitial.enabled = true;
	}
}
