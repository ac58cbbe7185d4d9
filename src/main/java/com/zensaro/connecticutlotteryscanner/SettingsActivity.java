/*
 * Builds its screen from the settings XML resource, and the preference framework saves each choice
 * into the default shared preferences.
 */
package com.zensaro.connecticutlotteryscanner;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notify preference that BackgroundCheckActivity reads.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
