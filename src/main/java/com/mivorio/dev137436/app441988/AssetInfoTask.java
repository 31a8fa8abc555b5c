package com.mivorio.dev137436.app441988;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's own title tag.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor>
{
	public AssetInfoTask(OnFinishListener listener)
	{
		super(listener);
	}

	@Override
	protected MediaInfo doInBackground(AssetFileDescriptor... fds)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		AssetFileDescriptor fd = fds[0];
		try
		{
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
		catch (RuntimeException e)
		{
			// A file the retriever cannot read has no tags to show.
		}
		finally
		{
			// The retriever has read what it needs once setDataSource returns.
			try
			{
				fd.close();
			}
			catch (IOException e)
			{
				// Nothing is left to free.
			}
		}
		return HttpInfoTask.titleOf(retriever);
	}
}
