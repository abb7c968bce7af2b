// Stand-in for Cordova 3's CordovaInterface: what a plug-in sees of its activity.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
	Activity getActivity();
}
