package com.mivorio.dev137436.app441988;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app441988.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app441988.Playlist.PlaylistExpander.ExpandState;
import com.mivorio.dev137436.app441988.Playlist.PlaylistFetcher;
import com.mivorio.dev137436.app441988.Playlist.PlaylistFetcher.FetchState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on a worker thread. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can reach a job that is already running.
 */
public class Radio86949_PlaylistManager extends IntentService {
	
	/**
	 * These fields are volatile because the worker thread and the main thread (onStartCommand,
	 * onDestroy) both read and write them.
	 */
	private volatile PlaylistFetcher fetcher;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/**
	 * A reference to the currently loaded Playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Returns the latest version of the currently loaded <code>Playlist</code>.
	 * 
	 * @return The currently loaded <code>Playlist</code> if there is one, null otherwise.
	 * @see Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio86949_PlaylistManager() {
		super("Radio86949_PlaylistManager");
	}

	/*
	 * Retrieves a playlist from the specified file, if it isn't older than the specified maximum age.
	 */
	private Playlist fetchPlaylist(String fileName, long maxAge) {
		Playlist p = null;
		fetcher = new PlaylistFetcher();
		if (fetcher != null) {
			try {
				// Current time, compared with the timestamp the fetcher reports after load.
				final long timestamp = System.currentTimeMillis();
				fetcher.load(this, fileName);
				// On cancel this method leaves the status untouched, so the caller still sees
				// LOADING. A load that ended in ERROR is ERROR_LOADING.
				if (!fetcher.isCancelled()
						&& !(fetcher.state == FetchState.ERROR)) {
					// Example: maxAge 86,400,000 and diff 90,000,000 (25 h) gives STALE and null.
					// A negative diff (a stamp in the future) is also stale. A maxAge of 0 or less
					// turns the age check off.
					long diff = timestamp - fetcher.timestamp;
					if (maxAge > 0 && (diff < 0 || diff > maxAge))
						setStatus(PlaylistManagerStatus.STALE);
					else {
						p = new Playlist(fetcher, this, (byte) 0);
						setStatus(PlaylistManagerStatus.FRESH);
					}
				} else if (fetcher.state == FetchState.ERROR)
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return p;	
	}

	/**
	 * Retrieves the most recently stored status into a static method.
	 * (For convenience's sake.)
	 * @param context A suitable context for retrieving the status.
	 * @return A <code>PlaylistManagerStatus</code> representing the last status, if the status is known,
	 * PlaylistManagerStatus.UNKNOWN otherwise.
	 * @see PlaylistManagerStatus 
	 */
	static PlaylistManagerStatus getStoredStatus(ContextWrapper context) {
		// Reads the status persisted by setStatus, so other components can query it without
		// binding. valueOf throws IllegalArgumentException if the stored name is not a current
		// constant.
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev137436.app441988.Radio86949.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", 
					PlaylistManagerStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * A method used to store the currently loaded <code>Playlist</code>, for convenience's sake.
	 * 
	 * @param p
	 *            The <code>Playlist</code> to be referenced.
	 * @see Playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null or empty fileName, or any IOException from writing or closing, ends in ERROR_SAVING
	 * plus an error broadcast. On success it ends in SAVED plus PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistManagerStatus.SAVING);
			fetcher = new PlaylistFetcher(p);
			try {
				if (fetcher != null) {
					PlaylistFetcher saver = fetcher;
					saver.state = FetchState.RUNNING;
					DataOutputStream stream = null;
					try {
						stream = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(fileName, Context.MODE_PRIVATE)));
						saver.write(stream);
						saver.state = FetchState.DONE;
					} catch (IOException e) {
						saver.state = FetchState.ERROR;
						throw e;
					} finally {
						// Flush and close run on failure too. An exception thrown here replaces
						// the one from write.
						if (stream != null) {
							try {
								stream.flush();
							} finally {
								stream.close();
							}
						}
					}
					setStatus(PlaylistManagerStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				}
				// Reached only without an IOException, so the error status below is skipped.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Keeps the in-memory copy for broadcastError and onDestroy. commit() writes synchronously, so
	 * getStoredStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistManagerStatus s) {
		status = s;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev137436.app441988.Radio86949.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Returns true if a Playlist Expansion operation is currently running.
	 * @param context a <code>ContextWrapper</code> suitable for retrieving the status from storage.
	 * @return true if an Expansion operation is in progress, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Returns true if a Playlist Loading operation or a Playlist Expansion operation are currently running.
	 * @param context a <code>ContextWrapper</code> suitable for retrieving the status from storage.
	 * @return true if either operation is in progress, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus status = getStoredStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistManagerStatus.LOADING || 
				status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Returns true if a Playlist Saving operation or a Playlist Expansion operation are currently running.
	 * @param context a <code>ContextWrapper</code> suitable for retrieving the status from storage.
	 * @return true if either operation is in progress, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerStatus status = getStoredStatus(context);
		// EXPANDING also counts as saving.
		return status == PlaylistManagerStatus.SAVING || 
				status == PlaylistManagerStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();	
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left alone. Only pending or running fetches and expansions are
		// marked cancelled.
		if (status != PlaylistManagerStatus.SAVING && fetcher != null
				&& (fetcher.state == FetchState.PENDING 
				|| fetcher.state == FetchState.RUNNING))
			fetcher.state = FetchState.CANCELLED;
		if (expander != null && (expander.state == ExpandState.PENDING 
				|| expander.state == ExpandState.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.action.LOAD".equals(action)) {
				//
				// LOAD
				//
				setStatus(PlaylistManagerStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev137436.app441988.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// An empty name is rejected before any file access.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist p = fetchPlaylist(fileName, maxAge);
				// Checked after the load, so a CANCEL that arrives mid-load discards the result.
				if (!cancelled && 
						(fetcher == null || !fetcher.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					if (p != null) {
						//				
						// FINALLY: Success!
						//
						if (p != null) {
							Intent helperIntent = new Intent();
							helperIntent
									.setAction("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_LOADED");
							helperIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							setCurrentPlaylist(p);
							helperIntent
									.putExtra(
											"com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME",
											fileName);
							sendBroadcast(helperIntent);
						}
					} else {
						Intent helperIntent = new Intent();
						helperIntent.setAction("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						helperIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by fetchPlaylist, e.g. STALE or NOT_FOUND.
						helperIntent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.STATUS", status.name());
						helperIntent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(helperIntent);
					}
				} else {
					//
					// OOPS: Cancelled.
					//
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.action.EXPAND".equals(action)) {
				//
				// EXPAND
				//
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expands only the playlist loaded earlier. If there is none, the result is
				// ERROR_EXPANDING with no id.
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String playlistId = p.id;
					// Each of the four resource extras must name a string-array resource.
					final int filesId = intent
							.getIntExtra(
									"com.mivorio.dev137436.app441988.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int namesId = intent
							.getIntExtra(
									"com.mivorio.dev137436.app441988.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsId = intent
							.getIntExtra(
									"com.mivorio.dev137436.app441988.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesId = intent
							.getIntExtra(
									"com.mivorio.dev137436.app441988.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String fileName = intent
							.getStringExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME");
					// A null fileName passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(fileName) &&
							intent
							.getBooleanExtra(
									"com.mivorio.dev137436.app441988.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					Playlist p2 = null;
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] f = r.getStringArray(filesId);
								String[] n = r.getStringArray(namesId);
								String[] d = r
										.getStringArray(descriptionsId);
								String[] t = r
										.getStringArray(trackTypesId);
								expander.author = p.author;
								expander.description = p.description;
								expander.imageUrl = p.imageUrl;
								expander.link = p.link;
								p2 = expander.addTracks(f, n, d, t).build();
							}
						}
					}
					// Checked before success, so a cancelled expansion is never published even if
					// build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						//
						// OOPS: Cancelled.
						//
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p2 != null) {
						//				
						// FINALLY: Success!
						//
						setStatus(PlaylistManagerStatus.EXPANDED);
						if (p2 != null) {
							Intent helperIntent = new Intent();
							helperIntent
									.setAction("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							helperIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p2);
							helperIntent
									.putExtra(
											"com.mivorio.dev137436.app441988.PlaylistManager.extra.PLAYLIST_ID",
											p2.id);
							sendBroadcast(helperIntent);
						}
						// The save follows the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(p2, fileName);
					} else if (!cancelled) {
						//
						// OOPS: Error.
						//
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					//
					// OOPS: No playlist loaded.
					//
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.action.SAVE".equals(action)) {
				//
				// SAVE
				//
				setStatus(PlaylistManagerStatus.SAVING);
				final String fileName = intent
						.getStringExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if ("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so the flags change while a job is still running. The
		// CANCEL intent is then still queued and ignored by onHandleIntent.
		if (intent != null && "com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			// Never reset in this instance, so later LOAD or EXPAND intents it handles report
			// cancelled.
			cancelled = true;
			if (fetcher != null)
				fetcher.state = FetchState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
