/*
 * Runs an Android service that keeps a cache of downloaded audio files keyed by URL and hands the
 * slow work to other services, each started with an intent: downloads go to FileDownloader, saves
 * to AudioCacheSaver and loads to AudioCacheLoader. Their results return as broadcasts to three
 * receivers registered in onCreate, which update the cache and re-send the outcome under this
 * service's own broadcast actions. The service also implements CacheStore by forwarding each call
 * to the current map, which a finished load replaces as a whole. Every status change in the map is
 * broadcast and passed to an optional listener. The saving and loading name fields guard against
 * starting the same job twice, and a load asked for while that file is still being saved is held
 * back until the save ends.
 */
package com.mivorio.dev137436.app441988;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	// Intent actions
	public static final String ACTION_START = "com.mivorio.dev137436.app441988.AudioCache.action.START";
	/**
	 * The ACTION_ values are compared with the intent action in onStartCommand; SAVE_CACHE and
	 * LOAD_CACHE read the FILENAME extra, DOWNLOAD and DELETE read FROM_URI.
	 */
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app441988.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app441988.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app441988.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app441988.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev137436.app441988.AudioCache.action.DELETE";

	// Broadcast actions
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app441988.AudioCache.broadcast.DOWNLOADING";
	/**
	 * The BROADCAST_ values are sent by the broadcast helpers at the end of this class, each
	 * intent carrying CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app441988.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app441988.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app441988.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app441988.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app441988.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app441988.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app441988.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app441988.AudioCache.broadcast.STATUS_CHANGE";

	// Default filename
	public static final String DEFAULT_CACHE_FILENAME = "com.mivorio.dev137436.app441988_cache.dat";

	// The name of the current loaded file
	String loadedFilename = "";

	// When finished saving, load this file
	String pendingLoadFilename = "";

	// The cache
	CacheStore cache = new AudioCacheMap();

	// Standard handler
	private final Handler handler = new Handler();

	// Listener that receives file download state changes
	private CacheStore.CacheListener listener = null;

	// File download receiver
	private FileDownloaderReceiver downloaderReceiver = null;

	// AudioCacheSaver receiver
	private boolean saving = false;
	/**
	 * Name of the save in progress, or empty. saveCache skips a second request for the same name,
	 * and the saver receiver ignores results whose FILENAME extra differs from it.
	 */
	private String savingFilename = "";
	private AudioCacheSaverReceiver saverReceiver = null;

	// AudioCacheLoader receiver
	private boolean loading = false;
	/**
	 * Name of the load in progress, or empty, used the same way as savingFilename but for
	 * loadCache and the loader receiver.
	 */
	private String loadingFilename = "";
	private AudioCacheLoaderReceiver loaderReceiver = null;


	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance, so a bound client can call
		// the CacheStore methods and the download, delete, save and load commands directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them had unbound.
		return true;
	}

	/**
	 * Each receiver field is checked for null before it is built, so a receiver that already
	 * exists is not registered a second time.
	 */
	@Override
	public void onCreate()
	{
		// Replace a missing or shared empty cache with a fresh one.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		// Every status change to the cache is broadcast
		// and passed on to the listener.
		cache.setListener(new CacheStore.CacheListener()
		{
			@Override
			public final void onStatusChanged(String filePath, CacheItem.Status status)
			{
				// The status is broadcast first and then forwarded; the listener field is read on
				// every change, so setListener can swap or clear it at any time.
				broadcastStatus(filePath, status);
				if (listener != null)
					listener.onStatusChanged(filePath, status);
			}
		});

		// The four FileDownloader actions added here must match the ones FileDownloaderReceiver
		// tests for; an action left out of the filter never reaches it.
		if (downloaderReceiver == null)
		{
			// Setup receiver for downloaded files.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app441988.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app441988.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app441988.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app441988.FileDownloader.broadcast.ERROR");
			// An intent matches a filter only if every category it carries is listed there, so
			// this lets through broadcasts that carry CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((downloaderReceiver = new FileDownloaderReceiver()) != null)
				registerAppReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			// Setup receiver for saving cache.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app441988.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app441988.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app441988.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((saverReceiver = new AudioCacheSaverReceiver()) != null)
			{
				registerAppReceiver(saverReceiver, filter);
				// A newly registered saver receiver starts with no save in progress.
				saving = false;
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			// Setup receiver for loading cache.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app441988.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app441988.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app441988.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((loaderReceiver = new AudioCacheLoaderReceiver()) != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	// Register a receiver for broadcasts sent by this app's own services.
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// are not delivered to it; earlier versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * The receivers are unregistered first, so no late result changes the cache. The guards are
	 * also cleared, which keeps the save below from being skipped because of a matching
	 * savingFilename.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}

		// Saves back to the last loaded file only; when nothing was loaded, loadedFilename is
		// empty and saveCache does nothing. This call must come before cache is set to null,
		// because saveCache needs a non-null cache.
		saveCache(loadedFilename);

		if (cache != null)
			cache.setListener(null);
		// From here on, the CacheStore methods return their empty defaults and the setters do
		// nothing.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// Nothing to do; the service has just been started.
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
			// A null or empty FILENAME falls back to DEFAULT_CACHE_FILENAME; loading below uses
			// the same rule.
			if (fileName == null || fileName.length() == 0)
			{
				// Use the default filename.
				saveCache(DEFAULT_CACHE_FILENAME);
			}
			else
			{
				saveCache(fileName);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				// Use the default filename.
				loadCache(DEFAULT_CACHE_FILENAME);
			}
			else
			{
				loadCache(fileName);
			}
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// Not handled.
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FROM_URI");
			// Both flags are false when the extra is absent. Autoplay is not used here; it travels
			// with the download and comes back in the broadcast that reports the result.
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app441988.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app441988.extra.AUTOPLAY", false);
			download(fromUrl, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FROM_URI");
			deleteCachedFile(fromUrl);
		}
		// START_NOT_STICKY means the system does not recreate the service after its process is
		// killed unless new start intents are waiting.
		return START_NOT_STICKY;
	}

	/**
	 * Turns FileDownloader results into cache updates and this service's broadcasts. Any result
	 * whose FROM_URI is null, empty or not a key in the cache is ignored, so only URLs the cache
	 * knows about change state.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app441988.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.TO_PATH");
					cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
					broadcastDownloading(fromUrl, toPath);
				}
			}
			if ("com.mivorio.dev137436.app441988.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.TO_PATH");
					// The item is marked downloaded before its status becomes DOWNLOADED. The
					// autoplay flag is read from the downloader's intent, which echoes the
					// AUTOPLAY that download put in the request.
					cache.setDownloaded(fromUrl, true);
					cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app441988.extra.AUTOPLAY", false);
					broadcastDownloaded(fromUrl, toPath, autoplay);
				}
			}
			else if ("com.mivorio.dev137436.app441988.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
					cache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
			}
			else if ("com.mivorio.dev137436.app441988.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
				{
					cache.setStatus(fromUrl, CacheItem.Status.ERROR);
					// The downloader's message is passed on, with the URL as FILE, when it is
					// non-empty. Otherwise the generic error with an empty FILE extra is sent.
					String message = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						broadcastError(fromUrl, message);
					else
						broadcastError();
				}
			}
		}
	}

	/**
	 * Handles all three save outcomes in the same pattern. A result counts only when its FILENAME
	 * equals savingFilename, so results for an older save or another file are dropped. Each
	 * outcome sends its broadcast, clears the guard, then starts any load that was held back.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app441988.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename))
				{
					broadcastSaved(fileName);
					// The guard is cleared before loadCache runs; otherwise loadCache would still
					// see a save running for that name and hold the load back again. Example:
					// while a.dat is saving, loadCache("a.dat") is held back; SAVED for a.dat
					// clears savingFilename, then loadCache("a.dat") starts the loader.
					saving = false;
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						loadCache(pendingLoadFilename);
						// loadCache already clears a matching pending name when it starts a load.
						// This line also clears it when loadCache returned early, for example
						// because a load of that same name was already running.
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app441988.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename))
				{
					broadcastCancelled(fileName);
					saving = false;
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app441988.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Broadcast this error.
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename))
				{
					// A save error is reported with the generic broadcastError, so the broadcast
					// does not name the file.
					broadcastError();
					saving = false;
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
					{
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Matches results to loadingFilename in the same way as the saver receiver. On LOADED the map
	 * taken from the intent replaces the whole cache, so the listener has to be attached to the
	 * new map, or its status changes would go unreported.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app441988.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFilename))
				{
					AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app441988.extra.AUDIO_CACHE");
					// Recorded so that onDestroy saves back to the file this cache came from.
					loadedFilename = fileName;
					cache = map;
					// Once the held-back name has been loaded, nothing is left waiting for it.
					if (fileName.equals(pendingLoadFilename))
						pendingLoadFilename = "";
					cache.setListener(new CacheStore.CacheListener()
					{
						@Override
						public final void onStatusChanged(String filePath, CacheItem.Status status)
						{
							broadcastStatus(filePath, status);
							if (listener != null)
								listener.onStatusChanged(filePath, status);
						}
					});
					broadcastLoaded(fileName);
					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev137436.app441988.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Broadcast this too.
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFilename))
				{
					broadcastCancelled(fileName);
					loading = false;
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev137436.app441988.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// And broadcast this too.
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFilename))
				{
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}


	// CacheStore interface

	@Override
	public final CacheItem getItem(String filePath)
	{
		// Each CacheStore method forwards to the current map, which changes on every finished
		// load. Once onDestroy sets it to null, the getters return an empty item, an empty string,
		// false or NONE.
		return cache != null ? cache.getItem(filePath) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheStore.CacheListener listener)
	{
		// The listener is kept on the service rather than on the map, so it stays in place when a
		// load replaces the map.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String filePath, int progress)
	{
		if (cache != null)
			cache.setProgress(filePath, progress);
	}

	@Override
	public final void setStatusAt(String filePath, int listIndex, CacheItem.Status value)
	{
		if (cache != null)
			cache.setStatusAt(filePath, listIndex, value);
	}

	@Override
	public final void setStatus(String filePath, CacheItem.Status value)
	{
		if (cache != null)
			cache.setStatus(filePath, value);
	}

	@Override
	public final void setPath(String filePath, String value)
	{
		if (cache != null)
			cache.setPath(filePath, value);
	}

	@Override
	public final void setDownloaded(String filePath, boolean value)
	{
		if (cache != null)
			cache.setDownloaded(filePath, value);
	}

	@Override
	public final boolean contains(String filePath)
	{
		return cache != null ? cache.contains(filePath) : false;
	}

	@Override
	public final boolean isDownloaded(String filePath)
	{
		return cache != null ? cache.isDownloaded(filePath) : false;
	}

	@Override
	public final CacheItem.Status getStatus(String filePath)
	{
		return cache != null ? cache.getStatus(filePath) : CacheItem.Status.NONE;
	}

	@Override
	public final String getPath(String filePath)
	{
		return cache != null ? cache.getPath(filePath) : "";
	}

	@Override
	public final String getFileName(String filePath)
	{
		return cache != null ? cache.getFileName(filePath) : "";
	}

	@Override
	public final String generatePath(String filePath)
	{
		return cache != null ? cache.generatePath(filePath) : "";
	}


	// General commands

	// Download a file from the web, and optionally start playing it.
	public final boolean download(final String fromUrl, boolean overwrite, boolean autoplay)
    {
    	// Returns false for a null cache, a null or empty URL, or when a download is needed but
    	// NetworkUtils reports no network. True means either that the cached copy was reported or
    	// that a download was started.
    	if (cache != null && fromUrl != null && fromUrl.length() > 0)
    	{
    		// If already downloaded and not overwriting, report the cached file when it still exists
    		if (!overwrite && cache.isDownloaded(fromUrl))
    		{
    			String toPath = cache.getPath(fromUrl);
    			File toFile = new File(toPath);
    			// When overwrite is true, or when the file flagged as downloaded is gone from
    			// disk, control falls through to a new download. Example: isDownloaded is true but
    			// the file was deleted, so the code reaches the network check and queues the URL
    			// again.
    			if (toFile.exists())
    			{
    				cache.setStatus(fromUrl, CacheItem.Status.READY);
    				broadcastAlreadyInCache(fromUrl, toPath, autoplay);
    				return true;
    			}
    		}
    		
    		if (NetworkUtils.isAvailable())
    		{
    			// Then start downloading
    			cache.setStatus(fromUrl, CacheItem.Status.QUEUED);
    			File cacheDirectory = new File(cache.getCacheDirectory());
    			// The directory is created before the path is generated and handed to
    			// FileDownloader; the boolean result of mkdirs, false when the directory already
    			// exists, is ignored.
    			cacheDirectory.mkdirs();
    			String generatedPath = cache.generatePath(fromUrl);
    			// The generated path is stored and then read back for TO_PATH, so the request and
    			// the cache hold the same value.
    			cache.setPath(fromUrl, generatedPath);
    			Intent downloadIntent = new Intent(this, FileDownloader.class);
    			downloadIntent.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUrl);
    			downloadIntent.putExtra("com.mivorio.dev137436.app441988.extra.TO_PATH", cache.getPath(fromUrl));
    			downloadIntent.putExtra("com.mivorio.dev137436.app441988.extra.ACCEPT_HEADER", "audio/*");
    			downloadIntent.putExtra("com.mivorio.dev137436.app441988.extra.AUTOPLAY", autoplay);
    			downloadIntent.putExtra("com.mivorio.dev137436.app441988.extra.OVERWRITE", false);
    			ArrayList<String> unacceptableTypes = new ArrayList<String>();
    			unacceptableTypes.add("text/html");
    			downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app441988.extra.UNACCEPTABLE_MIME_TYPES",  unacceptableTypes);
    			startService(downloadIntent);
    			return true;
    		}
    	}
		return false;
    }

    // Delete the selected file from the cache directory.
	public final boolean deleteCachedFile(final String fromUrl)
	{
    	// Returns true only when the URL is non-empty, NetworkUtils reports a network, and the
    	// item is marked downloaded. True does not mean the file is gone: an empty stored path
    	// returns true with no change, and the real delete finishes later in FileDeleteTask's
    	// callback.
    	if (cache != null)
    	{
    		if (fromUrl != null && fromUrl.length() > 0)
    		{
    			if (NetworkUtils.isAvailable())
    			{
		    		// Must be downloaded to be deleted
		    		if (cache.isDownloaded(fromUrl))
		    		{
		    			final String path = cache.getPath(fromUrl);
		    			if (path != null && path.length() > 0)
		    			{
			    			File file = new File(path);
			    			if (file.exists())
			    			{
			    				// The delete runs in FileDeleteTask. On success the entry is
			    				// marked not downloaded and READY, and BROADCAST_DELETED carries
			    				// the removed path. On failure an error is broadcast with a
			    				// message built from a string resource and the path.
			    				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					    		{
									@Override
									public void onDeleteFinished(boolean result)
									{
										if (result)
										{
											// The service's own setters, which skip the cache once
											// the service is destroyed.
											setDownloaded(fromUrl, false);
											setStatus(fromUrl, CacheItem.Status.READY);
											broadcastDeleted(fromUrl, path);
										}
										else
										{
							    			broadcastError(fromUrl, getString(R.string.unable_to_delete_file, path));
										}
									}
					    		}).execute(new String[] { path });
			    			}
			    			else
			    			{
			    				// File has already been deleted externally, so
			    				// we can safely update the cache.
			    				cache.setDownloaded(fromUrl, false);
			    				// Without a file on disk, the entry is reset at once and no
			    				// broadcast is sent.
			    				cache.setStatus(fromUrl, CacheItem.Status.READY);
			    			}
		    			}
		    		}
		    		else
		    		{
		    			return false;
		    		}
		    		return true;
    			}
    			return false;
    		}
    	}
		return false;
	}

    // Start saving the cache to a file.
    final void saveCache(String fileName)
    {
		// The current map is cast to AudioCacheMap so it can travel as an extra. The saver
		// receives it with the file name, and its result comes back to AudioCacheSaverReceiver.
		if (fileName != null && fileName.length() > 0 && cache != null)
		{
			// Skip if saving has already been started for this file.
			if (!fileName.equals(savingFilename))
			{
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				saverIntent.putExtra("com.mivorio.dev137436.app441988.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				saverIntent.putExtra("com.mivorio.dev137436.app441988.extra.FILENAME", fileName);
				// The guard is set before the service starts. A save for another name replaces it,
				// after which results for the earlier save no longer match and are dropped.
				saving = true;
				savingFilename = fileName;
				startService(saverIntent);
			}
		}
	}

    // Start loading the cache from a file.
    final void loadCache(String fileName)
    {
		// Does nothing for a null or empty name or a null cache.
		if (fileName != null && fileName.length() > 0 && cache != null)
		{
			// Skip if loading has already been started for this file.
			if (!fileName.equals(loadingFilename))
			{
				// A file that is being saved is loaded once its save ends.
				if (saving && fileName.equals(savingFilename))
				{
					pendingLoadFilename = fileName;
					return;
				}
				// The loader gets only the file name; the map itself arrives later in the LOADED
				// broadcast.
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.mivorio.dev137436.app441988.extra.FILENAME", fileName);
				loading = true;
				loadingFilename = fileName;
				startService(loaderIntent);
				// A direct load of the held-back name makes the wait unnecessary.
				if (fileName.equals(pendingLoadFilename))
					pendingLoadFilename = "";
			}
		}
	}


	// Broadcast actions

	// Broadcast that an item is downloading.
	void broadcastDownloading(String fromUrl, String toPath)
	{
		// Each broadcast helper builds an intent with no component or package set, so which
		// receivers get it depends only on their filters matching the action and CATEGORY_DEFAULT.
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_DOWNLOADING);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUrl);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.TO_PATH", toPath);
	    sendBroadcast(intent);
	}

	// Broadcast that an item in the cache is already downloaded.
	void broadcastAlreadyInCache(String fromUrl, String toPath, boolean autoplay)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUrl);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.TO_PATH", toPath);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.AUTOPLAY", autoplay);
	    sendBroadcast(intent);
	}

	// Broadcast that an item has been downloaded.
	void broadcastDownloaded(String fromUrl, String toPath, boolean autoplay)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_DOWNLOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUrl);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.TO_PATH", toPath);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.AUTOPLAY", autoplay);
	    sendBroadcast(intent);
	}

	// Broadcast that an item has been deleted.
	void broadcastDeleted(String fromUrl, String toPath)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_DELETED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", fromUrl);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.TO_PATH", toPath);
	    sendBroadcast(intent);
	}

	// Broadcast that an item in the cache has been saved successfully.
	void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FILENAME", fileName);
	    sendBroadcast(intent);
	}

	// Broadcast that an item in the cache was loaded successfully.
	void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FILENAME", fileName);
	    sendBroadcast(intent);
	}

	// Broadcast an error message.
	void broadcastError()
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // FILE is set to an empty string rather than left out.
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FILE", "");
	    sendBroadcast(intent);
	}

	// Broadcast an error carrying the given text in the file extra.
	void broadcastError(String file)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FILE", file);
	    sendBroadcast(intent);
	}

	// Broadcast an error message.
	void broadcastError(String fromUrl, String message)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.ERROR_MESSAGE", message);
	    // Unlike the other error forms, here FILE holds the URL and ERROR_MESSAGE holds the text.
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FILE", fromUrl);
	    sendBroadcast(intent);
	}

	// Broadcast an cancelled message.
	void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_CANCELLED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FILENAME", fileName);
	    sendBroadcast(intent);
	}

	// Broadcast when the status of an item is changed.
	void broadcastStatus(String filePath, CacheItem.Status status)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_STATUS_CHANGE);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status goes out as the enum constant's name string, which Status.valueOf turns back
	    // into the constant.
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.STATUS", status.name());
	    intent.putExtra("com.mivorio.dev137436.app441988.extra.FILE", filePath);
	    sendBroadcast(intent);
	}
}
