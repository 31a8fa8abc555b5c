package com.mivorio.dev137436.app441988;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's own title tag.
 */
public class HttpInfoTask extends TrackInfoLoader<String>
{
	public HttpInfoTask(OnFinishListener listener)
	{
		super(listener);
	}

	@Override
	protected MediaInfo doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		}
		catch (RuntimeException e)
		{
			// A file the retriever cannot read has no tags to show.
		}
		return titleOf(retriever);
	}

	/**
	 * The title tag of the retriever's source, MediaInfo.empty() when it has none. Releases the
	 * retriever.
	 */
	static MediaInfo titleOf(MediaMetadataRetriever retriever)
	{
		try
		{
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			return title != null && title.length() > 0 ? new MediaInfo(title) : MediaInfo.empty();
		}
		catch (RuntimeException e)
		{
			return MediaInfo.empty();
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing is left to free.
			}
		}
	}
}
