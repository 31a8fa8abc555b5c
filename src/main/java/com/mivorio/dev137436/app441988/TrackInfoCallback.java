package com.mivorio.dev137436.app441988;

/**
 * Told of a track's tags once they are read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
