package hk.zenrotec.ZenroTecDriver;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: a Cordova web view that shows the start page.
 */
public class ZenroTecDriver extends CordovaActivity {
	/**
	 * True while the activity is in the foreground.
	 */
	public static boolean isRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		appView.setWebChromeClient(new ZenroTecCordovaChromeClient(this, appView));
		super.loadUrl("file:///android_asset/www/index.html");
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
	}
}
