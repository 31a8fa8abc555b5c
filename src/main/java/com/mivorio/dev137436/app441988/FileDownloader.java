/*
 * An IntentService that downloads a URL to a file path for each queued intent and reports every
 * stage by broadcast: downloading, progress, downloaded, cancelled or error. onHandleIntent reads
 * the extras on the worker thread and calls downloadFile. downloadFile holds a Wi-Fi lock while
 * DownloadUtils opens the connection and writes the file through a DownloadProgressListener.
 * Cancel requests reach onStartCommand on the main thread, and teardown reaches onDestroy. Both
 * set the volatile cancelled flag and the current listener's flag, and the listener's onProgress
 * returns that flag to its caller.
 */
package com.mivorio.dev137436.app441988;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * Written by the worker thread for the download in progress and read by onStartCommand on the
	 * main thread, so a cancel can be matched against it.
	 */
	private volatile String fromUri;
	/**
	 * Set on the main thread by a matching cancel or by onDestroy, and read after downloadFile
	 * returns to choose the cancelled broadcast over the downloaded one.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Listener of the latest download, kept so a cancel arriving during the transfer can flag it
	 * directly.
	 */
	DownloadProgressListener downloadListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel request was handled in onStartCommand; here it is only the queue's turn.
		if ("com.mivorio.dev137436.app441988.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// A cancel ends with the transfer it stopped, so each download starts uncancelled.
		cancelled = false;
		// Stored in the field, not a local, so onStartCommand can compare a cancel's URI with this
		// download.
		fromUri = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.TO_PATH");
		String accept = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev137436.app441988.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app441988.extra.OVERWRITE", true);

		// A missing source or destination ends the request with an error broadcast, whose FROM_URI
		// may then be null.
		if (fromUri == null || toPath == null)
		{
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		// A null result after an IOException needs no broadcast here, because downloadFile has
		// already sent the error.
		File downloaded = downloadFile(fromUri, toPath, accept, unacceptable, overwrite);
		
		// A cancel takes precedence even when a file came back, so a completed but cancelled
		// download is never reported as downloaded.
		if (cancelled)
			sendCancelledBroadcast(fromUri);
		else if (downloaded != null)
		{
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app441988.extra.AUTOPLAY", false);
			sendDownloadedBroadcast(fromUri, downloaded.getAbsolutePath(), autoPlay);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is passed to super unchanged.
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev137436.app441988.FileDownloader.action.CANCEL"))
			{
				String uri = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FROM_URI");
				// A cancel without a URI stops whatever is running; one with a URI stops only the
				// download whose fromUri equals it; an empty URI matches nothing, since its length
				// is 0.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri)))
				{
					cancelled = true;
					if (downloadListener != null)
						downloadListener.cancelled = true;
					sendCancelledBroadcast(fromUri);
					// Stopping the service leads to onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}
		// Every intent, cancel requests included, still goes to super and is queued for
		// onHandleIntent, which passes over cancel requests.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Flags the running transfer so its listener reports cancellation from its next onProgress
		// call.
		cancelled = true;
		if (downloadListener != null)
			downloadListener.cancelled = true;
		super.onDestroy();
	}

	private void sendErrorBroadcast(String fromUri, String message)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app441988.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev137436.app441988.extra.ERROR_MESSAGE", message);
		sendBroadcast(broadcast);
	}

	private void sendCancelledBroadcast(String fromUri)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app441988.FileDownloader.broadcast.CANCELLED");
		broadcast.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptable,
			boolean overwriteExisting)
	{
		if (fromUri == null || toPath == null)
			return null;

		File file = new File(toPath);
		if (file.isDirectory())
		{
			// When toPath is a directory, the file goes inside it under a name URLUtil guesses
			// from the URL.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		// With overwriting off, an existing file is returned without a transfer, and
		// onHandleIntent then reports it as downloaded.
		if (!overwriteExisting && file.exists())
			return file;

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The lock is released in the finally block on every path, including a thrown exception.
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try
		{
			if (wifiLock != null)
			{
				// Not reference counted, so a single release undoes the acquire.
				wifiLock.setReferenceCounted(false);
				// Catching this prevents crash in case the wifi lock cannot be acquired
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			String path = file.getAbsolutePath();

			// Tell interested parties that the download is starting
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev137436.app441988.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.mivorio.dev137436.app441988.extra.TO_PATH", path);
			sendBroadcast(broadcast);

			// Published to the field before the connection opens, so a cancel during the transfer
			// reaches this listener.
			DownloadProgressListener progressListener = downloadListener
					= new DownloadProgressListener(fromUri);

			try
			{
				if (fromUri == null)
					throw new IllegalArgumentException("spec cannot be null");
				HttpURLConnection connection = DownloadUtils.openConnection(fromUri, accept, null, 30000, 60000);
				// With a null connection nothing is written, yet the file is still returned.
				if (connection != null)
				{
					// The content-type check runs only when a list was given; a match disconnects
					// and throws, and the catch below turns that into an error broadcast carrying
					// "Unacceptable content-type.".
					if (unacceptable != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptable))
					{
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					DownloadUtils.downloadToFile(connection, file, progressListener);
				}
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
				// The broadcast carries the exception message, which may be null.
				sendErrorBroadcast(fromUri, ie.getMessage());
				return null;
			}

			return file;
		}
		finally
		{
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
	}

	private void sendDownloadedBroadcast(final String fromUri, final String toPath, final boolean autoPlay)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app441988.FileDownloader.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev137436.app441988.extra.TO_PATH", toPath);
		broadcast.putExtra("com.mivorio.dev137436.app441988.extra.AUTOPLAY", autoPlay);
		sendBroadcast(broadcast);
	}

	private final class DownloadProgressListener implements DownloadUtils.ProgressListener
	{
		private String fromUri;
		/**
		 * True when the download has been cancelled.
		 */
		volatile boolean cancelled;
		private long totalBytes;

		DownloadProgressListener(String fromUri)
		{
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long bytes)
		{
			// Progress is broadcast only while not cancelled, and the flag is returned so the
			// caller learns of a cancel on its next progress report.
			if (!cancelled)
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev137436.app441988.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev137436.app441988.extra.PROGRESS_BYTES", bytes);
				broadcast.putExtra("com.mivorio.dev137436.app441988.extra.TOTAL_BYTES", totalBytes);
				sendBroadcast(broadcast);
			}
			return cancelled;
		}

		@Override
		public final void addBytes(long bytes)
		{
			// Accumulates across calls, starting at 0; for example, addBytes(1000) followed by
			// addBytes(500) gives 1500 in later progress broadcasts.
			totalBytes += bytes;
		}
	}
}
