package com.mivorio.dev137436.app441988;

/**
 * What the playlist manager last did, as stored under its STATUS preference.
 */
public enum PlaylistManagerStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
