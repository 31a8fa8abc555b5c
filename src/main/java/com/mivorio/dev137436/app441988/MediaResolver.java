package com.mivorio.dev137436.app441988;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live station's SHOUTcast status page, /7.html beside its stream, whose body is
 * "current,status,peak,max,unique,bitrate,title".
 */
public class MediaResolver extends TrackInfoLoader<String>
{
	/**
	 * Told of the page's outcome for the station's URI (0 read, -1 not a status page,
	 * -3 unreachable), then of the info, once a lookup.
	 */
	public interface Callback
	{
		void onMediaResolved(MediaInfo media);

		void onHtmlReceived(String uri, int code);
	}

	static final int PAGE_READ = 0;
	static final int PAGE_BAD = -1;
	static final int PAGE_UNREACHABLE = -3;

	private final Callback callback;

	public MediaResolver(final Callback callback)
	{
		super(new OnFinishListener()
		{
			@Override
			public void onFinish(MediaInfo media)
			{
				callback.onMediaResolved(media);
			}
		});
		this.callback = callback;
	}

	@Override
	protected MediaInfo doInBackground(String... uris)
	{
		String uri = uris[0];
		String body;
		try
		{
			URL stream = new URL(uri);
			// SHOUTcast answers a browser with the page, anything else with the stream.
			HttpURLConnection connection = DownloadUtils.openConnection(new URL(stream, "/7.html").toString(),
					"text/html", "Mozilla/5.0", 10000, 10000);
			try
			{
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1 && bytes.size() < 65536; )
					bytes.write(buffer, 0, n);
				in.close();
				body = bytes.toString("UTF-8");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			callback.onHtmlReceived(uri, PAGE_UNREACHABLE);
			return MediaInfo.empty();
		}
		MediaInfo media = parse(body);
		callback.onHtmlReceived(uri, media != null ? PAGE_READ : PAGE_BAD);
		return media != null ? media : MediaInfo.empty();
	}

	/**
	 * The info of a status page, null when the page is not one.
	 */
	static MediaInfo parse(String html)
	{
		String text = html.replaceAll("<[^>]*>", "").trim();
		String[] fields = text.split(",", 7);
		if (fields.length < 7)
			return null;
		try
		{
			MediaInfo media = new MediaInfo(fields[6].trim());
			media.currentListeners = Integer.parseInt(fields[0].trim());
			media.status = Integer.parseInt(fields[1].trim());
			media.peakListeners = Integer.parseInt(fields[2].trim());
			media.maxListeners = Integer.parseInt(fields[3].trim());
			media.uniqueListeners = Integer.parseInt(fields[4].trim());
			media.bitrate = Integer.parseInt(fields[5].trim());
			return media;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
