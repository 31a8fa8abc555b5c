package com.mivorio.dev137436.app441988;

/**
 * The app-wide manager, created once at start-up.
 */
public final class AppManager
{
	static final class Holder
	{
		static final AppManager INSTANCE = new AppManager();
	}

	private AppManager()
	{
	}
}
