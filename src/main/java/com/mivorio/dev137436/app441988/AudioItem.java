/*
 * An immutable playlist entry built through Builder and parceled field by field. isAsset,
 * isDownloadable and isShareable classify the entry by its URI scheme. normalizeUri and isSame
 * compare URIs loosely, and AudioCacheMap uses normalizeUri to name cached files. equals compares
 * every field, and hashCode uses the URI alone.
 */
package com.mivorio.dev137436.app441988;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a station's stream, a remote file or a track in the playlist's asset
 * folder.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		AUDIO_FILE, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Built from an empty Builder: every text field is null and the type is AUDIO_FILE.
	 */
	private static final AudioItem EMPTY = new Builder().build();

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type type;

	AudioItem(Builder builder)
	{
		uri = builder.uri;
		title = builder.title;
		description = builder.description;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		// A null type becomes AUDIO_FILE, so type is never null; writeToParcel's type.name()
		// depends on that.
		type = builder.type != null ? builder.type : Type.AUDIO_FILE;
	}

	/**
	 * The item that stands for no item.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * True for a URI without a scheme: a file in the playlist's asset folder.
	 */
	public boolean isAsset()
	{
		return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
	}

	public boolean isDownloadable()
	{
		return isHttp();
	}

	public boolean isShareable()
	{
		return isHttp();
	}

	private boolean isHttp()
	{
		String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * The URI without surrounding blanks and without a trailing slash, "" for null.
	 */
	public static String normalizeUri(String uri)
	{
		if (uri == null)
			return "";
		String normalized = uri.trim();
		while (normalized.endsWith("/"))
			normalized = normalized.substring(0, normalized.length() - 1);
		return normalized;
	}

	/**
	 * True when both items are there and point at the same normalized URI.
	 */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		// Case is ignored, so URIs differing only in letter case count as the same item; an item
		// with a null URI never matches, not even itself.
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode()
	{
		// Only the URI is hashed; items that are equal share a URI, which keeps hashCode
		// consistent with equals.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// createFromParcel reads the fields in this same order; both must change together.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			Builder builder = new Builder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.artist = in.readString();
			builder.album = in.readString();
			builder.year = in.readString();
			builder.type = Type.valueOf(in.readString());
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public static class Builder
	{
		public String uri;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String year;
		public Type type;

		public AudioItem build()
		{
			return new AudioItem(this);
		}
	}
}
