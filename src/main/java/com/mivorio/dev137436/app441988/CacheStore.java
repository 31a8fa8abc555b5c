/*
 * Declares the audio cache's operations, each keyed by the same URI string: setters and getters
 * for an entry's downloaded flag, status, local path and progress, and one setter for a listener
 * told of status changes.
 */
package com.mivorio.dev137436.app441988;

/**
 * The audio cache: one entry a URI, with its file, download state and play progress.
 */
public interface CacheStore
{
	interface CacheListener
	{
		/**
		 * Called with the changed entry's key and its new status.
		 */
		void onStatusChanged(String filePath, CacheItem.Status status);
	}

	CacheItem getItem(String filePath);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String filePath, int progress);

	void setStatusAt(String filePath, int listIndex, CacheItem.Status value);

	void setStatus(String filePath, CacheItem.Status value);

	void setPath(String filePath, String value);

	void setDownloaded(String filePath, boolean value);

	boolean contains(String filePath);

	boolean isDownloaded(String filePath);

	CacheItem.Status getStatus(String filePath);

	String getPath(String filePath);

	String getFileName(String filePath);

	String generatePath(String filePath);
}
