package com.mivorio.dev137436.app441988;

/**
 * One entry of the audio cache.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public Status status = Status.NONE;
	public String path = "";
	public int progress;

	/**
	 * The entry of a URI that the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
