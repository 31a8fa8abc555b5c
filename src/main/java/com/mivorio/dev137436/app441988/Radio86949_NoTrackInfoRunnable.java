/*
 * Runnable that closes the track-info progress dialog, clears the pending lookup and opens the
 * track-info dialog for selectedAudio, with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev137436.app441988;

final class Radio86949_NoTrackInfoRunnable
		implements Runnable
	{
		final Radio86949 activity;
		final AudioItem selectedAudio;

		@Override
		public final void run()
		{
			// Same result as the track-info callback with no info: only title and description are
			// filled.
			activity.removeDialog(Radio86949.DIALOG_RETRIEVE_TRACK_INFO);
			activity.infoTask = null;
			activity.pendingItem = null;
			activity.trackTitle = selectedAudio.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
			activity.trackShoutcast = "";
			activity.trackDescription = selectedAudio.description;
			// A new track's info dialog starts scrolled to the top.
			activity.scrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(Radio86949.DIALOG_TRACK_INFO_ID);
		}

		Radio86949_NoTrackInfoRunnable(Radio86949 activity, AudioItem selectedAudio)
		{
			this.activity = activity;
			this.selectedAudio = selectedAudio;
		}
	}
