/*
 * Extends Cordova's chrome client so that JavaScript alerts raised while the activity is finishing
 * are cancelled instead of shown.
 */
package hk.zenrotec.ZenroTecDriver;

import android.webkit.JsResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class ZenroTecCordovaChromeClient extends CordovaChromeClient {
	public ZenroTecCordovaChromeClient(CordovaInterface ctx, CordovaWebView app) {
		super(ctx, app);
		cordova = ctx;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
								JsResult result) {
		boolean retVal;
		// Returning true after cancel tells the WebView the alert was handled, so no dialog opens.
		if (cordova.getActivity().isFinishing()) {
			result.cancel();
			retVal = true;
		} else {
			retVal = super.onJsAlert(view, url, message, result);
		}
		return retVal;
	}
	
	CordovaInterface cordova;
}
