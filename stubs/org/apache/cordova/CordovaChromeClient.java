// Stand-in for Cordova 3's CordovaChromeClient: a page's alert shows in a dialog whose OK
// confirms it.
package org.apache.cordova;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CordovaChromeClient extends WebChromeClient {
	protected CordovaInterface cordova;
	protected CordovaWebView appView;

	public CordovaChromeClient(CordovaInterface cordova, CordovaWebView appView) {
		this.cordova = cordova;
		this.appView = appView;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// This dialog has no title and cannot be cancelled, so only OK answers the alert;
		// Cordova's is titled "Alert" and cancellable, and a cancel calls result.cancel().
		new AlertDialog.Builder(cordova.getActivity())
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.show();
		return true;
	}
}
