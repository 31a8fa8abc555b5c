package com.mivorio.dev137436.app441988;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		// a_4 is null before super.onCreate, and everything below depends on it.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceScreen screen = this.a_4.a(this.d_3, this.a_4.c_3);
			PreferenceManager manager = this.a_4;
			boolean changed = false;
			// Swap in the inflated screen, detaching the previous one
			if (screen != manager.c_3) {
				PreferenceScreen oldScreen = manager.c_3;
				if (oldScreen != null) {
					oldScreen.l();
				}

				manager.c_3 = screen;
				changed = true;
			}

			// Message 1 is queued only if none is pending, so repeated swaps do not stack
			// messages.
			if (changed && screen != null) {
				this.b = true;
				if (this.c_3 && !e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
			}

			// The key must match the one getDefaultPlayMode reads. onResume dereferences this
			// field, so it must be set before then. The cast fails if the preference is not a
			// ListPreference.
			this.playModePreference = (ListPreference) this.a_4.c_3.b("DEFAULT_PLAY_MODE");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistered here and registered in onResume, so summaries update only while visible.
		// Keep the two calls paired.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		this.playModePreference.a((CharSequence) this.playModePreference.f().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = this.a(key);
		// Keys that are not a ListPreference on this screen are ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			listPref.a(listPref.f());
		}
	}
}
