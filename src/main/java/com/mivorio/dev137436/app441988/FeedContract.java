package com.mivorio.dev137436.app441988;

import android.net.Uri;

/**
 * The feed provider's tables. feeds: _id, title, link (unique), last_update. items: _id, title,
 * video_id, description, pubdate, thumb, channel_id (a feed's _id), last_update. Times are
 * DateUtils.getNow() strings.
 */
public final class FeedContract
{
	public static final String AUTHORITY = "com.mivorio.dev137436.app441988.feeds";

	private FeedContract()
	{
	}

	public static final class Feeds
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
	}

	public static final class Items
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
	}
}
