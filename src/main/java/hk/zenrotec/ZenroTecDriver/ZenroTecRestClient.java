/*
 * Sends authenticated PUT requests. Each call builds a new client with the stored auth string as
 * the Authorization header and an authorization-version header of 2.
 */
package hk.zenrotec.ZenroTecDriver;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ZenroTecRestClient {
	/**
	 * LocationService and the dialog activity overwrite this with the configured server URL.
	 */
	public static String BaseURL = "https://api.example";

	public static void putAuthed(Context context,
			String relativeUrl, RequestParams params, AsyncHttpResponseHandler handler) {
		SharedPreferences prefs = 
				context.getSharedPreferences("ZenroTecPrefs", Context.MODE_PRIVATE);
		// An absent auth string is sent as an empty header.
		String authString = prefs.getString("authString", "");
		if (params == null) {
			params = new RequestParams();
		}
		if (handler == null) {
			handler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int status, Header[] headers,
						byte[] responseBody) {
				}

				@Override 
				public void onFailure(int status, Header[] headers,
						byte[] responseBody, Throwable error) {
				}
			};
		}
		AsyncHttpClient http = new AsyncHttpClient();
		http.addHeader("ZenroTec-Authorization-Version", "2");
		http.addHeader("Authorization", authString);
		// Example: relativeUrl "/drivers/42/location.json" goes to BaseURL +
		// "/api/v1/drivers/42/location.json".
		http.put(BaseURL + "/api/v1" + relativeUrl, params, handler);
	}
}
