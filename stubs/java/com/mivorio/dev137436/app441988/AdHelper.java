// Stand-in for the ad network's content ads, which this app does not ship: none is loaded
// (see README).
package com.mivorio.dev137436.app441988;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper
{
	private AdHelper()
	{
	}

	/**
	 * There is no content ad: its place is hidden.
	 */
	public static void loadContentAd(Activity activity, LinearLayout layout)
	{
		if (layout != null)
			layout.setVisibility(View.GONE);
	}
}
