package com.mivorio.dev137436.app441988;

final class Radio86949_TrackInfoCallback
		implements TrackInfoCallback
	{
		final Radio86949 activity;
		final AudioItem selectedAudio;

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			activity.removeDialog(Radio86949.DIALOG_RETRIEVE_TRACK_INFO);
			activity.infoTask = null;
			// Title and description always come from selectedAudio, never from trackInfo.
			activity.trackTitle = selectedAudio.title;
			// Null trackInfo clears artist, album and year rather than keeping the last track's
			// values.
			if (trackInfo != null)
			{
				activity.trackArtist = trackInfo.artist;
				activity.trackAlbum = trackInfo.album;
				activity.trackYear = trackInfo.year;
			} else
			{
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
			}
			activity.trackShoutcast = "";
			activity.trackDescription = selectedAudio.description;
			activity.scrollY = 0;
			activity.showingTrackInfo = true;
			activity.pendingItem = null;
			activity.showDialog(Radio86949.DIALOG_TRACK_INFO_ID);
		}

		Radio86949_TrackInfoCallback(Radio86949 activity, AudioItem selectedAudio)
		{
			this.activity = activity;
			this.selectedAudio = selectedAudio;
		}
	}
