package com.mivorio.dev137436.app441988;

/**
 * What a station's status page or a file's tags tell of the track.
 */
public class MediaInfo
{
	private static final MediaInfo EMPTY = new MediaInfo("");

	private final String title;
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public MediaInfo(String title)
	{
		this.title = title;
	}

	/**
	 * The info that stands for none.
	 */
	public static MediaInfo empty()
	{
		return EMPTY;
	}

	public String getTitle()
	{
		return title;
	}
}
