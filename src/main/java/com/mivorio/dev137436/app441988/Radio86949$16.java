package com.mivorio.dev137436.app441988;

final class Radio86949$16
		implements TrackInfoCallback
	{
		final Radio86949 this$0;
		final AudioItem selectedAudio;

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			this$0.removeDialog(3);
			Radio86949.access$5000(this$0);
			// Title and description always come from selectedAudio, never from trackinfo.
			this$0.trackTitle = selectedAudio.title;
			// Null trackinfo clears artist, album and year rather than keeping the last track's
			// values.
			if (trackinfo != null)
			{
				this$0.trackArtist = trackinfo.artist;
				this$0.trackAlbum = trackinfo.album;
				this$0.trackYear = trackinfo.year;
			} else
			{
				this$0.trackArtist = "";
				this$0.trackAlbum = "";
				this$0.trackYear = "";
			}
			this$0.trackShoutcast = "";
			this$0.trackDescription = selectedAudio.description;
			Radio86949.access$4800(this$0);
			this$0.showingTrackInfo = true;
			Radio86949.access$5200(this$0);
			this$0.showDialog(2);
		}

		Radio86949$16(Radio86949 radio86949, AudioItem audioitem)
		{
			this.this$0 = radio86949;
			this.selectedAudio = audioitem;
		}
	}
