// Stands in for the outside preference helper library (app.prefs.SharedPrefsHelper): reads the
// default SharedPreferences, which SettingsFragment's preference screen writes.
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefsHelper {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The stored boolean, false when nothing is stored. */
	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static boolean getBooleanWithDefault(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	/** The stored string (list preferences store their value as a string), null when nothing is stored. */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static String getStringWithDefault(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}
}
