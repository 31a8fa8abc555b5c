/*
 * Same flow as Market55319 but reads Market64695_sublink. Amazon builds open an amzn app URI with
 * a web fallback, alternate-market builds open the looked-up link, and others open a market URI.
 * That market URI gets a prefix-dependent web fallback.
 */
package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.widget.Toast;

public class Market64695 {
	public void runIntent(Context context) {
		// Android Market link
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market64695_sublink);

		if (MarketUtils.isAmazonBuild()) {
			String amazonAppId = MarketUtils.getAmazonAppId(sublink);
			// If no app id can be taken from the fragment, a short toast replaces the launch.
			if (amazonAppId.length() > 0) {
				String intentUrl = "amzn://apps/" + amazonAppId;
				String httpUrl = "http://www.amazon.com/gp/mas/dl/" + amazonAppId;
				MarketUtils.openMarketUri(context, intentUrl, httpUrl);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (MarketUtils.isAlternateMarketEnabled()) {
				String alternateUrl = MarketUtils.getMarketLink(context, sublink);
				// A null or empty lookup result ends the call silently.
				if ((alternateUrl != null) && !(alternateUrl.equals(""))) {
					MarketUtils.openMarketUri(context, alternateUrl, alternateUrl);
				}
			} else {
				String marketUrl = "market://" + sublink;

				String fallbackUrl;
				// "details?" and "developer?" share the http apps path, "dev?" alone uses https,
				// and the rest fall to the store root.
				if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
					fallbackUrl = "http://play.google.com/store/apps/" + sublink;
				} else if (sublink.startsWith("dev?")) {
					fallbackUrl = "https://play.google.com/store/apps/" + sublink;
				} else {
					fallbackUrl = "http://play.google.com/store/" + sublink;
				}

				MarketUtils.openMarketUri(context, marketUrl, fallbackUrl);
			}
		}
	}
}
