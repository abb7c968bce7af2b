// Stand-in for Cordova 3's CordovaWebView: a plain WebView with JavaScript on.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
	public CordovaWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
