package com.mivorio.dev137436.app441988;

/**
 * A track's artist, album and year tags.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
}
