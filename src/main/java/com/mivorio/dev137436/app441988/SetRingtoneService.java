/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the item, folder and
 * sound type from extras, picks the public directory from the type, streams the bytes from an
 * asset or a URL, obtains a content URI by one of two paths and sets it as the default. Any
 * IOException or RuntimeException along the way turns the same result intent into an ERROR
 * broadcast carrying the exception message; success carries the content URI as a string.
 */
package com.mivorio.dev137436.app441988;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item into the public folder for its sound type, registers the copy with the media
 * store and makes it that type's default sound. Broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app441988.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev137436.app441988.SetRingtoneService.AUDIO_FOLDER");
		// A missing type falls back to ringtone, so the directory and flags below default to the
		// ringtone ones.
		int type = intent.getIntExtra("com.mivorio.dev137436.app441988.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent("com.mivorio.dev137436.app441988.SetRingtoneService.RINGTONE_SET");
		try
		{
			// Example: TYPE_ALARM selects DIRECTORY_ALARMS; any type other than notification or
			// alarm lands in DIRECTORY_RINGTONES.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// Example: "sounds/bell.mp3" gives "bell.mp3"; this name is used for the copy, and its
			// extension picks the MIME type.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// From Android 10 the media store places the copy in the public folder itself; before,
			// the copy is written there and then registered by its path.
			Uri uri = null;
			File file = null;
			// Assets are opened under the folder extra when it is non-empty, otherwise by the bare
			// item URI; other items are downloaded from their URL.
			InputStream in = item.isAsset()
					? getAssets().open((folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			try
			{
				OutputStream out;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// A failed insert is thrown as an IOException so the catch below reports it,
					// with the file name as the message.
					if (uri == null)
						throw new IOException(name);
					out = getContentResolver().openOutputStream(uri);
				}
				else
				{
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					// The result of mkdirs is ignored; a directory that could not be made shows up
					// as a FileNotFoundException when the stream opens.
					dir.mkdirs();
					file = new File(dir, name);
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					out = new FileOutputStream(file);
				}
				try
				{
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; )
						out.write(buffer, 0, n);
				}
				finally
				{
					// The nested finally blocks close the output and then the input, even when the
					// copy fails.
					out.close();
				}
			}
			finally
			{
				in.close();
			}

			// Only the pre-Android 10 path sets file, so only that path registers the finished
			// file here; on Android 10 and later the row already exists.
			if (file != null)
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null)
				throw new IOException(name);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result.putExtra("com.mivorio.dev137436.app441988.SetRingtoneService.RINGTONE_URI", uri.toString());
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction("com.mivorio.dev137436.app441988.SetRingtoneService.ERROR");
			// String.valueOf turns a null message into the text "null" instead of a null extra.
			result.putExtra("com.mivorio.dev137436.app441988.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		// The category is added for both outcomes, so a receiver filtering on CATEGORY_DEFAULT
		// gets success and error alike.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}
