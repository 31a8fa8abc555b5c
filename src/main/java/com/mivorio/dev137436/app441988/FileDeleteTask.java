/*
 * Deletes the given paths on a background thread, then hands one combined flag to the callback on
 * the main thread.
 */
package com.mivorio.dev137436.app441988;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onDeleteFinished(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A path counts as deleted if delete succeeded or nothing exists there, so an
			// already-missing file does not fail the batch; with no paths the result is true.
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onDeleteFinished(result);
	}
}
