package com.mivorio.dev137436.app441988;

/**
 * When an interstitial helper runs its caller's action, relative to the ad.
 */
public enum RunTiming
{
	RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
