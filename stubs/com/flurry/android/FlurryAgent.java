// Stand-in for the Flurry analytics service: calls go to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	static final String TAG = "FlurryAgent";
	static boolean logEnabled = true;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		if (logEnabled) Log.i(TAG, "init with key " + apiKey);
	}
}
