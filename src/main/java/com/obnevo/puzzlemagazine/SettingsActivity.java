package com.obnevo.puzzlemagazine;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;

/**
 * The settings screen. It edits the default preferences file, the one Settings.initSettingsListener
 * reads; Game applies the values again in onResume.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * The screen while it is alive, null otherwise. CloudSaver.createReport reports through it.
	 */
	public static SettingsActivity Instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Instance = this;
		addPreferencesFromResource(R.xml.settings);

		// The report zips every preference store, so it is written off the UI thread.
		findPreference("CREATE_REPORT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						CloudSaver.createReport();
					}
				}, "Report Thread").start();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (Instance == this)
			Instance = null;
		super.onDestroy();
	}

	/**
	 * Shows a message with an OK button. It may be called from any thread.
	 */
	public void showOkDialog(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				new AlertDialog.Builder(SettingsActivity.this)
						.setMessage(text)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}
}
