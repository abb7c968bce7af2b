package hk.zenrotec.ZenroTecDriver;

import android.content.Context;

/**
 * The app's stored values, in the SharedPreferences "ZenroTecPrefs".
 */
public class ZenroTecPlugin {
	static final String PREFS = "ZenroTecPrefs";

	/**
	 * Returns null when the key is unset.
	 */
	public static String getPref(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void setPref(Context context, String key, String value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
