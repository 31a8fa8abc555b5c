/*
 * Keeps per-URI cache entries (path, status, downloaded flag, progress) in insertion order, and
 * derives each download's file name from a hash of the URI. Only setStatus creates entries;
 * setPath, setProgress and setDownloaded change entries that already exist and ignore other URIs,
 * so setStatus has to come first. The getters fall back to CacheItem.empty() for unknown URIs.
 * write and read share one binary layout, which serves both the private file used by
 * AudioCacheLoader and AudioCacheSaver and the Parcelable form.
 */
package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from URI to entry. It travels between the cache services as a
 * Parcelable and is stored as a file by AudioCacheSaver.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps the order in which URIs were added, so write emits entries in that order
	 * and read restores it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	@Override
	public CacheItem getItem(String filePath)
	{
		CacheItem item = items.get(filePath);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The "audio" folder of the app's external cache, else of its internal cache.
	 */
	@Override
	public String getCacheDirectory()
	{
		Context context = MivorioApplication.getContext();
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is not available, and the
		// internal cache is used then.
		if (dir == null)
			dir = context.getCacheDir();
		return new File(dir, "audio").getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String filePath, int progress)
	{
		// A URI that setStatus has not added yet is ignored here, and likewise in setPath and
		// setDownloaded.
		CacheItem item = items.get(filePath);
		if (item != null)
			item.progress = progress;
	}

	@Override
	public void setStatusAt(String filePath, int listIndex, CacheItem.Status value)
	{
		setStatus(filePath, value);
	}

	/**
	 * Adds a URI that the cache does not hold yet; the listener hears of every change.
	 */
	@Override
	public void setStatus(String filePath, CacheItem.Status value)
	{
		if (filePath == null)
			return;
		CacheItem item = items.get(filePath);
		if (item == null)
		{
			item = new CacheItem();
			items.put(filePath, item);
		}
		// The listener fires only on a real change: setting DOWNLOADING twice in a row notifies
		// once.
		if (item.status != value)
		{
			item.status = value;
			if (listener != null)
				listener.onStatusChanged(filePath, value);
		}
	}

	@Override
	public void setPath(String filePath, String value)
	{
		CacheItem item = items.get(filePath);
		if (item != null)
			item.path = value;
	}

	@Override
	public void setDownloaded(String filePath, boolean value)
	{
		CacheItem item = items.get(filePath);
		if (item != null)
			item.downloaded = value;
	}

	@Override
	public boolean contains(String filePath)
	{
		return items.containsKey(filePath);
	}

	@Override
	public boolean isDownloaded(String filePath)
	{
		return getItem(filePath).downloaded;
	}

	@Override
	public CacheItem.Status getStatus(String filePath)
	{
		return getItem(filePath).status;
	}

	@Override
	public String getPath(String filePath)
	{
		return getItem(filePath).path;
	}

	@Override
	public String getFileName(String filePath)
	{
		String path = getPath(filePath);
		// An empty stored path gives "" directly instead of going through File.
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/**
	 * A file of the cache directory for the URI alone: the digest of its normalized form, with
	 * the URI's extension.
	 */
	@Override
	public String generatePath(String filePath)
	{
		String name;
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1")
					.digest(AudioItem.normalizeUri(filePath).toLowerCase().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two lowercase hex digits, so the 20-byte SHA-1 digest gives a
			// 40-character name.
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			name = hex.toString();
		}
		catch (NoSuchAlgorithmException | IOException e)
		{
			// Java requires every platform to provide SHA-1 and UTF-8, so this branch is treated
			// as unreachable and is not declared.
			throw new IllegalStateException(e);
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		if (extension != null && extension.length() > 0)
			name += "." + extension;
		return new File(getCacheDirectory(), name).getPath();
	}

	/**
	 * Writes every entry, for read.
	 */
	void write(DataOutputStream out) throws IOException
	{
		// The layout is the entry count, then per entry the URI, path, status name, downloaded
		// flag and progress; read consumes the fields in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// The loop runs count times, so a count of zero or less yields an empty map.
		for (int i = in.readInt(); i > 0; --i)
		{
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			item.path = in.readUTF();
			// Status names are stored as text, so renaming an enum constant makes older files fail
			// here.
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			map.items.put(uri, item);
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The parcel holds the entries in the form that write gives them.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The whole map goes into the parcel as a single byte array, built with the same encoding
		// as the file.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			try
			{
				// createByteArray reads back the array that writeToParcel wrote.
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
