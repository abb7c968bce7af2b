// Stand-in for the Crashlytics crash reporting service: reports go to the log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "started for " + context.getPackageName());
	}

	public static void logException(Throwable e) {
		Log.e(TAG, "exception", e);
	}

	public static void setUserIdentifier(String id) {
		Log.i(TAG, "user " + id);
	}
}
