// Stand-in for the ad network's interstitial, which this app does not ship: it never has an ad,
// so InterstitialHelperBase runs the caller's action at once (see README).
package com.mivorio.dev137436.app441988;

import android.app.Activity;

class NoAdInterstitialHelper extends InterstitialHelperBase
{
	private final RunTiming runTiming;

	NoAdInterstitialHelper(RunTiming runTiming)
	{
		this.runTiming = runTiming;
	}

	@Override
	protected boolean loadAd(Activity activity)
	{
		return false;
	}

	@Override
	protected boolean showAd(Activity activity)
	{
		return false;
	}

	@Override
	protected boolean isAdReady()
	{
		return false;
	}

	@Override
	protected RunTiming getRunTiming()
	{
		return runTiming;
	}
}
