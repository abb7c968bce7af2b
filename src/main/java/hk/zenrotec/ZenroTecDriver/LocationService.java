/*
 * Runs as a sticky background service that drives location reporting and speech. Commands arrive
 * as the "command" string extra of start intents: start or stop updates, a one-off refresh from
 * AlarmReceiver, or speaking a comma-separated utterance through Speaker. Starting registers
 * DriverLocationListener with the network provider at the stored interval and schedules a
 * half-hourly repeating alarm; stopping undoes both. Whether updates are wanted is kept twice. The
 * isUpdating field guards against registering twice in this process, and a shared-preference flag
 * survives restarts so that a null-intent restart and the alarm can resume updates.
 */
package hk.zenrotec.ZenroTecDriver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public 
class LocationService extends Service {
	static final String PREF_IS_UPDATING_LOCATIONS = "is_updating_locations";
	
	public static final String EXTRA_COMMAND = "command";
	public static final String COMMAND_REQUEST_LOCATION_UPDATES = "request_location_updates";
	public static final String COMMAND_REMOVE_LOCATION_UPDATES = "remove_location_updates";
	public static final String COMMAND_ONE_OFF_LOCATION_UPDATE = "one_off_location_update";
	public static final String COMMAND_TEXT_TO_SPEECH = "text_to_speech";
	public static final String EXTRA_SPEECH_FRAGMENTS = "speech_fragments";

	DriverLocationListener distListener;
	Speaker speaker;
	LocationManager lm;
	/**
	 * In-memory guard, reset only by removeLocationUpdates and lost when the process dies, unlike
	 * the preference flag.
	 */
	boolean isUpdating = false;
	
	@Override
	public void onCreate() {
		boolean initOkay = false;
		try {
			Configuration.init(this);
			initOkay = true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		} catch (IOException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		// The server URL stored under currentServerUrl wins, and an empty one falls back to the
		// configured ServerURL. If Configuration.init failed, BaseURL is left unchanged.
		if (initOkay) {
			String u = ZenroTecPlugin.getPref(getApplicationContext(), "currentServerUrl");
			if (TextUtils.isEmpty(u)) {
				u = Configuration.get("ServerURL");
			}
			ZenroTecRestClient.BaseURL = u;
		}
		try {
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			distListener = new DriverLocationListener("Distance LocationListener", this);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		speaker = new Speaker(this);
	}

	@Override
	public void onDestroy() {
		try {
			Log.d("ZenroTec", "LocationService:onDestroy");
			lm.removeUpdates(distListener);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// The system passes a null intent when it restarts a sticky service, so updates resume
			// only if the preference flag says they were on.
			if (intent == null) {
				if (this.getIsUpdatingLocations()) {
					requestLocationUpdates();
				}
				return START_STICKY;
			}
			String command = intent.getStringExtra(EXTRA_COMMAND);
			if (command == null) return START_STICKY;
			Log.d("ZenroTec", "LocationService: command - " + command);
			if (command.equals(COMMAND_REQUEST_LOCATION_UPDATES)) {
				requestLocationUpdates();
			} else if (command.equals(COMMAND_REMOVE_LOCATION_UPDATES)) {
				removeLocationUpdates();
			} else if (command.equals(COMMAND_ONE_OFF_LOCATION_UPDATE)) {
				if (this.getIsUpdatingLocations()) { // only trigger if enabled
					requestLocationUpdates();
				}
			} else if (command.equals(COMMAND_TEXT_TO_SPEECH)) {
				String fragments = intent.getStringExtra(EXTRA_SPEECH_FRAGMENTS);
				// Fragments travel as one comma-joined string and are split back into a list here.
				String[] fragmentVector = fragments.split(",");
				List<String> fragmentList = Arrays.asList(fragmentVector);
				speaker.speak(fragmentList);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	void requestLocationUpdates() {
		if (this.lm == null) {
			Log.w("ZenroTec", "Failed to obtain LocationService. Bail");
		} else if (!this.isUpdating) {
			// The stored interval is passed as the minimum time between fixes in milliseconds,
			// with a minimum distance of 0.
			Long interval = Long.valueOf(ZenroTecPlugin.getPref(getApplicationContext(), 
					"LocationUpdateInterval"));
			this.lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, this.distListener);
			this.setIsUpdatingLocations(true);
			this.isUpdating = true;
			// also, schedule AlarmManager
			Intent alarm = new Intent(getApplicationContext(), AlarmReceiver.class);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this receiver, and the
			// alarm's first trigger is now.
			PendingIntent recurring = 
					PendingIntent.getBroadcast(getApplicationContext(), 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
	                AlarmManager.INTERVAL_HALF_HOUR, recurring);
		}
	}
	
	public void removeLocationUpdates() {
		this.lm.removeUpdates(this.distListener);
		this.isUpdating = false;
		this.setIsUpdatingLocations(false);
		// cancel the repeating alarm that requestLocationUpdates scheduled
		Intent alarm = new Intent(getApplicationContext(), AlarmReceiver.class);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// This PendingIntent matches the scheduled one because its intent targets the same
		// receiver with request code 0, so cancel removes that alarm.
		am.cancel(PendingIntent.getBroadcast(getApplicationContext(), 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	boolean getIsUpdatingLocations() {
		SharedPreferences prefs = getSharedPreferences("ZenroTecPrefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_IS_UPDATING_LOCATIONS, false);
	}
	
	void setIsUpdatingLocations(boolean val) {
		SharedPreferences prefs = getSharedPreferences("ZenroTecPrefs", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before this method returns.
		prefs.edit().putBoolean(PREF_IS_UPDATING_LOCATIONS, val).commit();
	}
	
	/**
	 * Lets other code queue speech by starting this service with the text-to-speech command.
	 */
	public static void speak(Context context, String utterance) {
		Intent intent = new Intent(context, LocationService.class);
		intent.putExtra(EXTRA_COMMAND, COMMAND_TEXT_TO_SPEECH);
		intent.putExtra(EXTRA_SPEECH_FRAGMENTS, utterance);
		context.startService(intent);
	}
}
