/*
 * Receives Umeng push messages and hands each one to a shared PushMessageHandler. The handler's
 * Umeng subclass reads the extra data from the JSON carried in the message.
 */
package hk.zenrotec.ZenroTecDriver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.umeng.message.UmengBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUmengIntentService extends UmengBaseIntentService {
	/**
	 * Created lazily on the first message and, being static, reused by every later one.
	 */
	static PushMessageHandler handler = null;
	static String TAG = "UmengIntentService";
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage - context: " + context);
		if (handler == null) {
			handler = new UmengPushMessageHandler(TAG);
		}

		handler.onMessage(this, context, intent);
	}
	
	static class UmengPushMessageHandler extends PushMessageHandler {

		public UmengPushMessageHandler(String tag) {
			super(tag);
		}

		@Override
		protected ExtraDataAdapter newExtraDataAdapter(Bundle extras) {
			return new JSONExtraDataAdapter(extras);
		}

		static class JSONExtraDataAdapter implements ExtraDataAdapter {
			JSONObject json;
			public JSONExtraDataAdapter(Bundle extras) {
				try {
					// The "body" extra holds JSON text, and values come from its nested
					// body.custom object.
					json = new JSONObject(extras.getString("body"));
					json = json.getJSONObject("body").getJSONObject("custom");
				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
			@Override
			public String getString(String key) {
				// A missing key is logged and returns null instead of throwing.
				String val = null;
				try {
					val = json.getString(key);
				} catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
				return val;
			}
		}
	}
}
