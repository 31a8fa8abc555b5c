/*
 * Runs on the IntentService worker thread and stores the parceled cache from the intent in a
 * private file. The outcome goes out as a broadcast, SAVED or ERROR, echoing the FILENAME extra so
 * the sender can match it to its request.
 */
package com.mivorio.dev137436.app441988;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra to the private file named by FILENAME and broadcasts SAVED, or
 * ERROR with the reason.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app441988.extra.AUDIO_CACHE");
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
		Intent result = new Intent("com.mivorio.dev137436.app441988.AudioCacheSaver.broadcast.SAVED");
		try
		{
			// MODE_PRIVATE replaces any earlier content, so each save writes the whole map anew.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
			try
			{
				// Without an AUDIO_CACHE extra, cache is null; the resulting NullPointerException
				// is caught below and reported as ERROR.
				cache.write(out);
			}
			finally
			{
				// close flushes the buffered stream; the last bytes reach the file only then.
				out.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction("com.mivorio.dev137436.app441988.AudioCacheSaver.broadcast.ERROR");
			result.putExtra("com.mivorio.dev137436.app441988.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev137436.app441988.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
