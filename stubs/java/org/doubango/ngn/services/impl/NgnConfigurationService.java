// Stand-in for the doubango NGN configuration service: entries live in the app's
// SharedPreferences file "ngn_configuration".
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.services.INgnConfigurationService;

public class NgnConfigurationService implements INgnConfigurationService {

	private SharedPreferences.Editor mEditor;

	private SharedPreferences prefs() {
		return NgnApplication.getAppContext().getSharedPreferences("ngn_configuration", Context.MODE_PRIVATE);
	}

	private synchronized SharedPreferences.Editor editor() {
		if (mEditor == null) {
			mEditor = prefs().edit();
		}
		return mEditor;
	}

	public boolean putString(String entry, String value) {
		editor().putString(entry, value);
		return true;
	}

	public boolean putInt(String entry, int value) {
		editor().putInt(entry, value);
		return true;
	}

	public boolean putBoolean(String entry, boolean value) {
		editor().putBoolean(entry, value);
		return true;
	}

	public String getString(String entry, String defaultValue) {
		return prefs().getString(entry, defaultValue);
	}

	public boolean getBoolean(String entry, boolean defaultValue) {
		return prefs().getBoolean(entry, defaultValue);
	}

	public synchronized boolean commit() {
		boolean ok = mEditor == null || mEditor.commit();
		mEditor = null;
		return ok;
	}
}
