package com.mivorio.dev137436.app441988;

/**
 * How a track plays by default: streamed, or downloaded first.
 */
public enum PlayMode
{
	STREAM, DOWNLOAD
}
