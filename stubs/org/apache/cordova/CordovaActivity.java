// Stand-in for Cordova 3's CordovaActivity: an activity whose content is one CordovaWebView.
package org.apache.cordova;

import android.app.Activity;

public class CordovaActivity extends Activity implements CordovaInterface {
	protected CordovaWebView appView;

	public void init() {
		appView = new CordovaWebView(this);
		setContentView(appView);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
