/*
 * Settings activity that hosts PodcastPreferencesFragment under a toolbar with an up button and
 * calls PlayerHolder.release whenever it stops. Its static helper reads the default play mode from
 * the same default shared preferences the fragment edits.
 */
package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Returns STREAM when the key is unset or no preferences object is returned; otherwise
	 * converts the stored name.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			String playModeString = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			// valueOf throws IllegalArgumentException for any name that is not a PlayMode
			// constant, so the fragment's list values must be exact constant names.
			playMode = PlayMode.valueOf(playModeString);
		}

		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The layout may lack a toolbar; the action bar settings below then apply to whatever
		// support action bar exists, if any.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowCustomEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up simply closes this screen instead of navigating to a parent activity.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		PlayerHolder.release(this);
	}
}
