// Stands in for the outside preference helper library (app.prefs.IntPrefsHelper): int values kept
// in the default SharedPreferences.
package app.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public class IntPrefsHelper {

	/** The stored int, -1 when nothing is stored yet. */
	public static int getInt(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, -1);
	}

	public static void putInt(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
	}
}
