package com.mivorio.dev137436.app441988;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads with progress.
 */
public final class DownloadUtils
{
	private DownloadUtils()
	{
	}

	/**
	 * Told of a transfer's size once and of its progress after each chunk; answering true stops
	 * it.
	 */
	public interface ProgressListener
	{
		boolean onProgress(long bytes);

		void addBytes(long bytes);
	}

	/**
	 * A connection for the URL, with the accept header and user agent when given.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout,
			int readTimeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		return connection;
	}

	/**
	 * True when the answer's content type, without its parameters, is one of the given ones.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable)
	{
		String type = connection.getContentType();
		if (type == null)
			return false;
		int end = type.indexOf(';');
		type = (end == -1 ? type : type.substring(0, end)).trim().toLowerCase();
		return unacceptable.contains(type);
	}

	/**
	 * Writes the answer's body to the file. A stopped transfer leaves no file.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
			throws IOException
	{
		int code = connection.getResponseCode();
		if (code >= 400)
			throw new FileNotFoundException("HTTP " + code + ": " + connection.getURL());
		listener.addBytes(connection.getContentLength());
		InputStream in = connection.getInputStream();
		boolean stopped = false;
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				long total = 0;
				for (int n; !stopped && (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					total += n;
					stopped = listener.onProgress(total);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
			connection.disconnect();
			if (stopped)
				file.delete();
		}
	}
}
