/*
 * Handles one refresh request per intent on the IntentService worker thread: fetch parses the Atom
 * stream into item rows, then onHandleIntent upserts each row by channel and video id, optionally
 * deletes the channel's rows missing from this feed, and records the refresh time. A network or
 * parse failure skips every write after the point it reached, the timestamp included, but the
 * closing broadcast is still sent.
 */
package com.mivorio.dev137436.app441988;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's Atom feed into the feed provider, stamping the channel's items with the
 * refresh time, which it records under the channel's id in the YouTubeRefreshDates preferences.
 * Broadcasts FEED_STARTING before and FEED_PROCESSED after, whatever the outcome.
 */
public class YouTubeService extends IntentService
{
	public YouTubeService()
	{
		super("YouTubeService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String url = intent.getStringExtra("URL");
		// -1 when no channel is given; the rows and the refresh time are then stored under "-1".
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		boolean removeOthers = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

		Intent starting = new Intent("com.mivorio.dev137436.app441988.intent.action.FEED_STARTING");
		starting.addCategory(Intent.CATEGORY_DEFAULT);
		starting.putExtra("URL", url);
		sendBroadcast(starting);

		try
		{
			List<ContentValues> entries = fetch(url);
			// One timestamp serves the whole batch, so every row and the preference hold the same
			// value.
			String now = DateUtils.getNow();
			ContentResolver resolver = getContentResolver();
			String channel = String.valueOf(channelId);
			List<String> videoIds = new ArrayList<String>();
			for (ContentValues entry : entries)
			{
				String videoId = entry.getAsString("video_id");
				videoIds.add(videoId);
				entry.put("channel_id", channelId);
				entry.put("last_update", now);
				// Update first and insert only when no row matched, so fetching a video again
				// updates its row instead of adding another.
				if (resolver.update(FeedContract.Items.CONTENT_URI, entry, "channel_id=? AND video_id=?",
						new String[] { channel, videoId }) == 0)
					resolver.insert(FeedContract.Items.CONTENT_URI, entry);
			}
			if (removeOthers)
			{
				StringBuilder selection = new StringBuilder("channel_id=?");
				// Example: ids [a, b] give "channel_id=? AND video_id NOT IN (?,?)" with arguments
				// [channel, a, b]; an empty feed leaves only "channel_id=?", which deletes all of
				// the channel's rows.
				if (!videoIds.isEmpty())
				{
					selection.append(" AND video_id NOT IN (?");
					for (int i = 1; i < videoIds.size(); ++i)
						selection.append(",?");
					selection.append(')');
				}
				// The channel goes first to match the first placeholder; this changes videoIds
				// itself, which is not read again.
				videoIds.add(0, channel);
				resolver.delete(FeedContract.Items.CONTENT_URI, selection.toString(), videoIds.toArray(new String[0]));
			}
			getSharedPreferences("com.mivorio.dev137436.app441988.YouTubeRefreshDates", MODE_PRIVATE).edit()
					.putString(channel, now).commit();
		}
		catch (IOException | XmlPullParserException e)
		{
			// Failures are only logged; FEED_PROCESSED below is sent the same way whether or not
			// the refresh succeeded.
			e.printStackTrace();
		}

		Intent processed = new Intent("com.mivorio.dev137436.app441988.intent.action.FEED_PROCESSED");
		processed.addCategory(Intent.CATEGORY_DEFAULT);
		processed.putExtra("URL", url);
		processed.putExtra("STARTING", false);
		sendBroadcast(processed);
	}

	/**
	 * The feed's entries as item rows: title, video_id, pubdate, description and thumb.
	 */
	private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException
	{
		HttpURLConnection connection = DownloadUtils.openConnection(url, "application/atom+xml", null, 30000, 60000);
		List<ContentValues> entries = new ArrayList<ContentValues>();
		try
		{
			InputStream in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces on, getName returns local names, so yt:videoId and media:thumbnail
			// match as "videoId" and "thumbnail".
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			ContentValues entry = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				// The end of an entry is checked before the start-tag filter; entries without a
				// video id are dropped because rows are keyed by it.
				if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()))
				{
					if (entry.getAsString("video_id") != null)
						entries.add(entry);
					entry = null;
				}
				if (event != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				// Tags outside any entry, such as the feed's own title, are skipped because entry
				// is null there.
				if ("entry".equals(name))
					entry = new ContentValues();
				else if (entry == null)
					continue;
				else if ("thumbnail".equals(name))
					entry.put("thumb", parser.getAttributeValue(null, "url"));
				else if ("title".equals(name) && !entry.containsKey("title"))
					entry.put("title", parser.nextText());
				else if ("videoId".equals(name))
					entry.put("video_id", parser.nextText());
				else if ("description".equals(name))
					entry.put("description", parser.nextText());
				else if ("published".equals(name))
				{
					// "2024-05-01T10:20:30+00:00" is kept as "2024-05-01 10:20:30".
					String published = parser.nextText().replace('T', ' ');
					// Values of 19 characters or fewer are kept whole.
					entry.put("pubdate", published.length() > 19 ? published.substring(0, 19) : published);
				}
			}
			// The stream is closed here only on success; the disconnect in the finally block runs
			// either way.
			in.close();
		}
		finally
		{
			connection.disconnect();
		}
		return entries;
	}
}
