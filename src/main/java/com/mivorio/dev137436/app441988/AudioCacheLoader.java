/*
 * Runs on the IntentService worker thread and turns one private file into an AudioCacheMap
 * broadcast. Any read failure becomes an ERROR broadcast instead. Both outcomes carry the same
 * FILENAME, so a receiver can match the reply to its request.
 */
package com.mivorio.dev137436.app441988;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file named by FILENAME and broadcasts LOADED with the cache, or ERROR. A file
 * that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
		Intent result = new Intent("com.mivorio.dev137436.app441988.AudioCacheLoader.broadcast.LOADED");
		try
		{
			AudioCacheMap cache;
			try
			{
				// openFileInput resolves the name inside the app's private files directory.
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try
				{
					cache = AudioCacheMap.read(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch sits inside the outer try, so a missing file yields an empty cache
				// and a LOADED broadcast rather than ERROR.
				cache = new AudioCacheMap();
			}
			result.putExtra("com.mivorio.dev137436.app441988.extra.AUDIO_CACHE", cache);
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction("com.mivorio.dev137436.app441988.AudioCacheLoader.broadcast.ERROR");
			// String.valueOf turns a null message into the text "null" rather than leaving the
			// extra out.
			result.putExtra("com.mivorio.dev137436.app441988.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev137436.app441988.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
