package com.mivorio.dev137436.app441988;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part that Robolectric leaves out: it creates the services that the app starts or
 * binds and hands them their intents and binders, gives every MediaPlayer source a media info, and
 * runs the main looper, the services' threads and the AsyncTasks until the app is idle.
 */
final class Device
{
	/** The length of every source that MediaPlayer is given, in milliseconds. */
	static final int MEDIA_DURATION = 180000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, Service> services = new LinkedHashMap<String, Service>();
	private final PausedExecutorService background = new PausedExecutorService();
	private int startId;

	Device()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
		ShadowPausedAsyncTask.overrideExecutor(background);
		AudioService audio = service(AudioService.class);
		String[] audioActions = { null, "com.mivorio.dev137436.app441988.audio.action.START", audio.getPlayAction(),
				audio.getPauseAction(), audio.getStopAction(), audio.getNextAction(), audio.getPreviousAction() };
		for (String action : audioActions)
			bindable(audio, new Intent(action, null, app, AudioService.class));
		AudioCacheService cache = service(AudioCacheService.class);
		bindable(cache, new Intent(app, AudioCacheService.class));
	}

	/**
	 * A browser that views http and https links; nothing else views links, so the store's
	 * market: links find no activity.
	 */
	void installBrowser()
	{
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowApp.checkActivities(true);
	}

	private void bindable(Service service, Intent intent)
	{
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/**
	 * The running instance of the service, created when there is none.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		Service service = services.get(serviceClass.getName());
		if (service == null)
		{
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
		}
		return (T) service;
	}

	/**
	 * Runs everything that is due until nothing more happens.
	 */
	void idle()
	{
		for (int quiet = 0; quiet < 3; )
		{
			boolean busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null)
			{
				busy = true;
				// Robolectric lists bound intents among the started ones.
				if (!BindRecorder.bound.remove(intent))
					start(intent);
			}
			while ((intent = shadowApp.getNextStoppedService()) != null)
			{
				busy = true;
				destroy(intent.getComponent());
			}
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle())
				{
					busy = true;
					shadowOf(looper).idle();
				}
			}
			busy |= background.runAll() > 0;
			for (Service service : services.values().toArray(new Service[0]))
			{
				if (service instanceof IntentService && shadowOf(service).isStoppedBySelf())
				{
					busy = true;
					destroy(new ComponentName(app, service.getClass()));
				}
			}
			if (busy || !shadowOf(Looper.getMainLooper()).isIdle())
			{
				quiet = 0;
			}
			else
			{
				// Threads of their own, such as the loaders', post their results a little later.
				++quiet;
				sleep(30);
			}
		}
	}

	/**
	 * Lets time pass on the main looper, running what comes due, then idles.
	 */
	void advance(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		idle();
	}

	private void start(Intent intent)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(serviceClass).onStartCommand(intent, 0, ++startId);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void destroy(ComponentName component)
	{
		Service service = services.remove(component.getClassName());
		if (service != null)
			service.onDestroy();
	}

	/**
	 * Tells bindService's intents from startService's.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class BindRecorder extends ShadowContextImpl
	{
		static final List<Intent> bound = new ArrayList<Intent>();

		@Override
		@Implementation
		protected boolean bindService(Intent service, ServiceConnection connection, int flags)
		{
			bound.add(service);
			return super.bindService(service, connection, flags);
		}
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
