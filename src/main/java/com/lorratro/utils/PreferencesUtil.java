package com.lorratro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorratro.conf.Constants;

/**
 * The app's stored values (the logged player's data, settings), kept in the shared
 * preferences named Constants.APP_SHARED_PREFS.
 */
public class PreferencesUtil {

	private static PreferencesUtil instance;

	private Context context;
	private SharedPreferences preferences;

	private PreferencesUtil(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(Constants.APP_SHARED_PREFS, Context.MODE_PRIVATE);
	}

	/** The one instance of the running application. */
	public static PreferencesUtil getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new PreferencesUtil(appContext);
		}
		return instance;
	}

	/** The stored value, or null when the key was never set. */
	public String getValue(String key) {
		return preferences.getString(key, null);
	}

	public void setValue(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
