package com.mivorio.dev137436.app441988;

final class Radio86949$17
		implements Runnable
	{
		final Radio86949 this$0;
		final AudioItem selectedAudio;

		@Override
		public final void run()
		{
			// Same result as the track-info callback with no info: only title and description are
			// filled.
			this$0.removeDialog(3);
			Radio86949.access$5000(this$0);
			Radio86949.access$5200(this$0);
			this$0.trackTitle = selectedAudio.title;
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
			this$0.trackShoutcast = "";
			this$0.trackDescription = selectedAudio.description;
			Radio86949.access$4800(this$0);
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}

		Radio86949$17(Radio86949 radio86949, AudioItem audioitem)
		{
			this.this$0 = radio86949;
			this.selectedAudio = audioitem;
		}
	}
