package com.mivorio.dev137436.app441988;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with a current index, shuffle and repeat modes. Its id is its path; the
 * path also names its folder in the assets, where items without a URI scheme are read from.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum UpdateType
	{
		MANUAL, AUTOMATIC
	}

	/**
	 * MANUAL: the user asked for another track. AUTOMATIC: the current track has ended.
	 */
	public enum AdvanceMode
	{
		MANUAL, AUTOMATIC
	}

	/**
	 * Shared by every list's shuffling.
	 */
	private static Random random;

	public final String id;
	public final String path;
	public final String folder;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public String sourceUrl;
	public String ownerClassName;
	public long created;
	public long lastModified;
	public UpdateType updateType;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayState playerState = AudioService.PlayState.Stopped;
	public final List<AudioItem> items;
	private int currentIndex = -1;
	private int[] shuffleOrder;

	Playlist(PlaylistExpander expander)
	{
		id = expander.path;
		path = expander.path;
		folder = expander.path;
		title = expander.title;
		author = expander.author;
		description = expander.description;
		imageUrl = expander.imageUrl;
		link = expander.link;
		ownerClassName = expander.ownerClassName;
		updateType = expander.updateType;
		if (expander.shuffleMode != null)
			shuffleMode = expander.shuffleMode;
		if (expander.repeatMode != null)
			repeatMode = expander.repeatMode;
		created = expander.timestamp;
		lastModified = expander.timestamp;
		items = expander.items != null ? expander.items : new ArrayList<AudioItem>();
	}

	/**
	 * Builds the list that the fetcher has loaded from a file; version 0 is the JSON form.
	 */
	Playlist(PlaylistFetcher fetcher, Context context, byte version)
	{
		JSONObject json = fetcher.json;
		id = json.optString("path", null);
		path = id;
		folder = id;
		title = json.optString("title", null);
		author = json.optString("author", null);
		description = json.optString("description", null);
		imageUrl = json.optString("imageUrl", null);
		link = json.optString("link", null);
		sourceUrl = json.optString("sourceUrl", null);
		ownerClassName = json.optString("ownerClassName", null);
		created = json.optLong("created");
		lastModified = json.optLong("lastModified");
		updateType = json.has("updateType") ? UpdateType.valueOf(json.optString("updateType")) : null;
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		currentIndex = json.optInt("currentIndex", -1);
		items = fetcher.items;
	}

	/**
	 * Sets up what the lists' shuffling shares.
	 */
	static void ensureInitialized()
	{
		if (random == null)
			random = new Random();
	}

	/**
	 * True when the list goes through the playlist manager, which needs a network.
	 */
	static boolean isExpandable(Context context)
	{
		return NetworkUtils.isAvailable();
	}

	/**
	 * The same list: the same owner and path, whatever its items.
	 */
	public boolean matches(Playlist other)
	{
		return other != null && ObjectUtils.equal(ownerClassName, other.ownerClassName)
				&& ObjectUtils.equal(path, other.path);
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrent(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order and returns its index, or -1, leaving the current
	 * one, at the end of the list unless all tracks repeat. A track that has ended repeats under
	 * ONE_TRACK.
	 */
	public int next(AdvanceMode mode)
	{
		int count = items.size();
		if (count == 0)
			return -1;
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;
		int position = positionOf(currentIndex) + 1;
		if (position >= count)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			// A new round plays in a new order. It starts at the track that has just ended, so
			// under SHUFFLE that one counts as played and the round goes on with another.
			shuffleOrder = null;
			position = getOrder() != null && count > 1 ? 1 : 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order and returns its index, or -1 at the start unless
	 * all tracks repeat.
	 */
	public int previous()
	{
		int count = items.size();
		if (count == 0)
			return -1;
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex))
				return -1;
			position = count - 1;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * The play order: the list's own, or under SHUFFLE a random order that starts at the
	 * current track.
	 */
	private int[] getOrder()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			shuffleOrder = null;
			return null;
		}
		if (shuffleOrder == null || shuffleOrder.length != items.size())
		{
			ensureInitialized();
			List<Integer> order = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); ++i)
			{
				if (i != currentIndex)
					order.add(i);
			}
			Collections.shuffle(order, random);
			if (isValidIndex(currentIndex))
				order.add(0, currentIndex);
			shuffleOrder = new int[order.size()];
			for (int i = 0; i < shuffleOrder.length; ++i)
				shuffleOrder[i] = order.get(i);
		}
		return shuffleOrder;
	}

	private int positionOf(int index)
	{
		int[] order = getOrder();
		if (order == null || !isValidIndex(index))
			return isValidIndex(index) ? index : -1;
		for (int i = 0; i < order.length; ++i)
		{
			if (order[i] == index)
				return i;
		}
		return -1;
	}

	private int indexAt(int position)
	{
		int[] order = getOrder();
		return order == null ? position : order[position];
	}

	/**
	 * Fills a skeleton playlist from the four parallel resource arrays.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState
		{
			PENDING, RUNNING, DONE, CANCELLED
		}

		public volatile ExpandState state = ExpandState.PENDING;
		public String path;
		public String title;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		public String ownerClassName;
		public UpdateType updateType;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public ArrayList<AudioItem> items;
		public long timestamp;

		public PlaylistExpander(Context context)
		{
			title = AppInfo.getAppName(context, AppInfo.getAppNameResId(context));
		}

		public PlaylistExpander(String id, String title)
		{
			this.path = id;
			this.title = title;
		}

		/**
		 * Adds one item for each entry of the parallel arrays; as in Radio86949, arrays of
		 * different lengths add none. The type names must be AudioItem.Type names.
		 */
		public PlaylistExpander addTracks(String[] files, String[] names, String[] descriptions, String[] types)
		{
			state = ExpandState.RUNNING;
			if (files.length != names.length || files.length != descriptions.length || files.length != types.length)
				return this;
			if (items == null)
				items = new ArrayList<AudioItem>(files.length);
			for (int i = 0; i < files.length && !isCancelled(); ++i)
			{
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.uri = files[i];
				builder.title = names[i];
				builder.description = descriptions[i];
				builder.type = AudioItem.Type.valueOf(types[i]);
				items.add(builder.build());
			}
			return this;
		}

		/**
		 * The playlist, or null once cancelled.
		 */
		public Playlist build()
		{
			if (isCancelled())
				return null;
			if (timestamp == 0)
				timestamp = System.currentTimeMillis();
			state = ExpandState.DONE;
			return new Playlist(this);
		}

		public void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist file: JSON in the app's private files, stamped with the time it
	 * was written.
	 */
	public static class PlaylistFetcher
	{
		public enum FetchState
		{
			PENDING, RUNNING, DONE, ERROR, CANCELLED
		}

		public volatile FetchState state = FetchState.PENDING;
		/**
		 * When the file was written, in milliseconds.
		 */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;
		private List<AudioItem> items;

		public PlaylistFetcher()
		{
			playlist = null;
		}

		public PlaylistFetcher(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == FetchState.CANCELLED;
		}

		/**
		 * Reads the named file; FileNotFoundException when there is none, IOException when it
		 * is not a playlist file.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			state = FetchState.RUNNING;
			InputStream in = context.openFileInput(fileName);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, n);
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				JSONArray array = json.getJSONArray("items");
				items = new ArrayList<AudioItem>(array.length());
				for (int i = 0; i < array.length(); ++i)
				{
					if (isCancelled())
						return;
					JSONObject o = array.getJSONObject(i);
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = o.optString("uri", null);
					builder.title = o.optString("title", null);
					builder.description = o.optString("description", null);
					builder.artist = o.optString("artist", null);
					builder.album = o.optString("album", null);
					builder.year = o.optString("year", null);
					builder.type = AudioItem.Type.valueOf(o.getString("type"));
					items.add(builder.build());
				}
				if (!isCancelled())
					state = FetchState.DONE;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = FetchState.ERROR;
				throw new IOException("Not a playlist file: " + fileName, e);
			}
			finally
			{
				in.close();
			}
		}

		/**
		 * Writes the playlist, stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				JSONObject o = new JSONObject();
				timestamp = System.currentTimeMillis();
				o.put("timestamp", timestamp);
				o.put("path", playlist.path);
				o.put("title", playlist.title);
				o.put("author", playlist.author);
				o.put("description", playlist.description);
				o.put("imageUrl", playlist.imageUrl);
				o.put("link", playlist.link);
				o.put("sourceUrl", playlist.sourceUrl);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("created", playlist.created);
				o.put("lastModified", playlist.lastModified);
				if (playlist.updateType != null)
					o.put("updateType", playlist.updateType.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject i = new JSONObject();
					i.put("uri", item.uri);
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("artist", item.artist);
					i.put("album", item.album);
					i.put("year", item.year);
					i.put("type", item.type.name());
					array.put(i);
				}
				o.put("items", array);
				out.write(o.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}
}
