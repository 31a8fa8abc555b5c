package com.mivorio.dev137436.app441988;

final class Radio86949_MediaResolverCallback implements MediaResolver.Callback
	{
		final Radio86949 activity;
		final AudioItem selectedAudio;

		@Override
		public final void onMediaResolved(MediaInfo media)
		{
			activity.showTrackInfo(selectedAudio, media);
		}

		@Override
		public final void onHtmlReceived(String uri, int code)
		{
			// Only a bad or unreachable page stores the URI. Other codes leave the previous
			// lastBadPageUri in place.
			switch (code)
			{
			case MediaResolver.PAGE_BAD:
			case MediaResolver.PAGE_UNREACHABLE:
				activity.lastBadPageUri = uri;
				break;

			default:
				break;
			}
		}

		Radio86949_MediaResolverCallback(Radio86949 activity, AudioItem selectedAudio)
		{
			this.activity = activity;
			this.selectedAudio = selectedAudio;
		}
	}
