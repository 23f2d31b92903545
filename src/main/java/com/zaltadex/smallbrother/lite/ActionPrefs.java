/*
 * Shows the app's settings screen, built from the preference entries in the applicationpref XML
 * resource.
 */
package com.zaltadex.smallbrother.lite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen.
 */
public class ActionPrefs extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.applicationpref);
	}
}
