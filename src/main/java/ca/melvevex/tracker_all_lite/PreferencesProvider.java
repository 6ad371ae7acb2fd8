package ca.melvevex.tracker_all_lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App flags kept in the default shared preferences, such as whether the welcome dialog is still due.
 */
public class PreferencesProvider {

	private final SharedPreferences prefs;

	private PreferencesProvider(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static PreferencesProvider getInstance(Context context) {
		return new PreferencesProvider(context.getApplicationContext());
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void write(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
