/*
 * Starts crash reporting and analytics when the app starts, and offers the isChina check used to
 * choose coordinate conversion.
 */
package hk.zenrotec.ZenroTecDriver;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class ZenroTecDriverApplication extends Application {
	/**
	 * && binds tighter than ||, so this is true when IsChina is "yes", or when the locale is
	 * Simplified Chinese and no Play Store is installed.
	 */
	public static boolean isChina(Context ctx) {
		return
			Configuration.get("IsChina").equals("yes") ||
			ctx.getResources().getConfiguration().locale.equals(Locale.SIMPLIFIED_CHINESE) && !AndroidUtils.isPlayStoreInstalled(ctx);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Crashlytics.start(this);
		    
	    FlurryAgent.setLogEnabled(false);
	    
	    try {
			Configuration.init(this);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// A configuration load failure aborts startup, since the Flurry key below comes from
			// it.
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	    FlurryAgent.init(this, Configuration.get("FlurryApplicationKey"));
	}

}
