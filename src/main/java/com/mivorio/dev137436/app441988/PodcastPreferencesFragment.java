/*
 * Shows the podcast preference XML and keeps list summaries showing the chosen entry. The
 * play-mode summary is set on each resume. A listener registered only between onResume and onPause
 * refreshes the summary of any list preference whose value changes.
 */
package com.mivorio.dev137436.app441988;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// The key must match the one PodcastPreferences.getDefaultPlayMode reads, and onResume
		// dereferences this field, so the XML has to declare it.
		this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// Paired with registration in onResume so no changes are delivered while the screen is
			// paused.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set here as well because the listener only reacts to changes, not to the value already
		// stored.
		this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = this.findPreference(key);
		// Keys without a matching preference give null and are ignored, as are non-list
		// preferences.
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			listPref.setSummary(listPref.getEntry());
		}
	}
}
