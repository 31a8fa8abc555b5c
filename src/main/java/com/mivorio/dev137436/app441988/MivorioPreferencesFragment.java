package com.mivorio.dev137436.app441988;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Final, so subclasses cannot replace this empty a().
	 */
	@Override
	public final void a()
	{
	}
}
