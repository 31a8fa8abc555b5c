package com.mivorio.dev137436.app441988;

/**
 * Base of the app's start screen.
 */
public abstract class DashboardActivity extends MivorioActivity
{
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
