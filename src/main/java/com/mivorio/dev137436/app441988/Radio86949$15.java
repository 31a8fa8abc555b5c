package com.mivorio.dev137436.app441988;

final class Radio86949$15 implements MediaResolver.Callback
	{
		final Radio86949 this$0;
		final AudioItem selectedAudio;

		@Override
		public final void onMediaResolved(MediaInfo mediainfo)
		{
			Radio86949.access$2900(this$0, selectedAudio, mediainfo);
		}

		@Override
		public final void onHtmlReceived(String s, int i)
		{
			// Only codes -1 and -3 store the HTML. Other codes leave the previous lastHtml in
			// place.
			switch (i)
			{
			case -1:
			case -3:
				this$0.lastHtml = s;
				break;

			default:
				break;
			}
		}

		Radio86949$15(Radio86949 radio86949, AudioItem audioitem)
		{
			this.this$0 = radio86949;
			this.selectedAudio = audioitem;
		}
	}
