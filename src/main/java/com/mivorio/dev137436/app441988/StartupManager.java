package com.mivorio.dev137436.app441988;

/**
 * The start-up manager, created once at start-up.
 */
public final class StartupManager
{
	static final class Holder
	{
		static final StartupManager INSTANCE = new StartupManager();
	}

	private StartupManager()
	{
	}
}
