/*
 * Handles the repeating alarm that LocationService schedules by starting that service with the
 * one-off command. The service re-requests location updates only if its stored updating flag is
 * set, and any failure here is logged to Crashlytics.
 */
package hk.zenrotec.ZenroTecDriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// kick LocationService
			Log.d("ZenroTec", "Triggering one off location update...");
			Intent serv = new Intent(context, LocationService.class);
			serv.putExtra("command", LocationService.COMMAND_ONE_OFF_LOCATION_UPDATE);
			context.startService(serv);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}
}
