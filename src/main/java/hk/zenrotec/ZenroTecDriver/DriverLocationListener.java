/*
 * Receives network location fixes for LocationService and reports each one to the server with an
 * authenticated PUT to the driver's location endpoint. A fix is sent only while a driver id and an
 * auth string are stored; when either is empty, the listener asks the service to stop updates. The
 * nested ResponseHandler reads the update frequency from the server's reply and restarts updates
 * when it changes. On any failure it clears the stored auth string, so the next fix stops updates.
 */
package hk.zenrotec.ZenroTecDriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import hk.zenrotec.util.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONObject;

public class DriverLocationListener implements LocationListener {
	LocationManager lm;
	LocationService ls;
	String name;
	
	/**
	 * When set, the first fix unregisters this listener, so only a single report is sent.
	 */
	boolean oneOff = false;
	
	public DriverLocationListener(String name, LocationService serv) {
		this.name = name;
		this.ls = serv;
		this.lm = (LocationManager) ls.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public boolean isOneOff() {
		return this.oneOff;
	}
	
	public void setOneOff(boolean oneOff) {
		this.oneOff = oneOff;
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		String driverId = null;
		try {
			Log.d("ZenroTec", name + ": onLocationChanged");
			if (isOneOff()) {
				this.lm.removeUpdates(this);
			}
			SharedPreferences prefs = 
					ls.getSharedPreferences("ZenroTecPrefs", Context.MODE_PRIVATE);
			driverId = prefs.getString("driverId", null);
			// Without a driver id the location endpoint path can't be built, so updates stop until
			// something starts them again.
			if (driverId == null || driverId.length() == 0) {
				Log.d("ZenroTec", "driverId is null, bail");
				ls.removeLocationUpdates();
				return;
			}
			// In China mode the coordinates are converted with CoordinateConverter.convertToBaidu
			// before sending; the timestamp below still comes from the original fix.
			Location properLocation = loc;
			if (ZenroTecDriverApplication.isChina(ls.getApplicationContext())) {
				properLocation = CoordinateConverter.convertToBaidu(loc);
			}
			TimeZone tz = TimeZone.getDefault();
			// Minute precision with a numeric offset, so a fix taken in a UTC+8 zone is sent
			// ending in +0800.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US); 
			sdf.setTimeZone(tz);
			String location_updated_at = sdf.format(new Date(loc.getTime()));
			RequestParams params = new RequestParams();
			params.add("driver[location_lat]", String.valueOf(properLocation.getLatitude()));
			params.add("driver[location_lon]", String.valueOf(properLocation.getLongitude()));
			params.add("driver[location_accuracy]", String.valueOf(properLocation.getAccuracy()));
			params.add("driver[location_updated_at]", location_updated_at);
			params.add("country", ZenroTecPlugin.getPref(ls, "country"));
			String authString = ZenroTecPlugin.getPref(ls, "authString");
			// Checked after the params are built; an empty auth string, which onFailure writes,
			// stops updates.
			if (authString == null || authString.length() == 0) {
				Log.d("ZenroTec", "auth session invalid/expired. bail...");
				ls.removeLocationUpdates();
				return;
			}
			ResponseHandler handler = new ResponseHandler(ls);
			ZenroTecRestClient.putAuthed(ls.getApplicationContext(), 
					"/drivers/" + driverId + "/location.json", params, handler);
		} catch (Exception e) {
			e.printStackTrace();
			// The crash report is tagged with the driver id only when one was read.
			if (driverId == null) {
				Crashlytics.logException(e);
			} else {
				Crashlytics.setUserIdentifier(driverId);
				Crashlytics.logException(e);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("ZenroTec", "onProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("ZenroTec", "onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("ZenroTec", "onStatusChanged");
	}
	
	static class ResponseHandler extends AsyncHttpResponseHandler {
		LocationService ls;
		Context appContext;
		public ResponseHandler(LocationService ls) {
			super();
			this.ls = ls;
			this.appContext = ls.getApplicationContext();
		}
		
		@Override
		public void onSuccess(int status, Header[] headers, byte[] responseBody) {
			if (responseBody != null) {
				try {
					JSONObject json = new JSONObject(new String(responseBody));
					// Example: a stored "60000" and a reply of 30000 give "30000", which differs,
					// so it is saved and updates restart. removeLocationUpdates clears isUpdating
					// first, which requestLocationUpdates needs before it will register again with
					// the new interval.
					int freq = json.getInt("location_update_frequency");
					String strFreq = String.valueOf(freq);
					String oldFreq = ZenroTecPlugin.getPref(appContext, "LocationUpdateInterval");
					if (!strFreq.equals(oldFreq)) {
						ZenroTecPlugin.setPref(appContext, "LocationUpdateInterval", strFreq);
						ls.removeLocationUpdates();
						ls.requestLocationUpdates();
						Log.d("ZenroTec", "set LocationUpdateInterval " + strFreq);
					}
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		}

		@Override
		public void onFailure(int status, Header[] headers, byte[] responseBody,
				Throwable error) {
			Log.d("ZenroTec", "location update failed with status " + String.valueOf(status));
			if (status == 401) {
				Log.d("ZenroTec", "401 Unauthorized. Auth session invalid/expired. Bail...");
			} else if (status == 404) {
				Log.d("ZenroTec", "404 Not Found. Bail...");
			}
			// Any failure status clears the auth string, not only 401 or 404.
			ZenroTecPlugin.setPref(appContext, "authString", "");
		}
	}
}
