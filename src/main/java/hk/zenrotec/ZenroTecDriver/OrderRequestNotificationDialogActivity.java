/*
 * Shows an order-request prompt with a title and three buttons. Ignore sends the task to the
 * background, sign off PUTs to the driver's sign_off endpoint and then shows a confirmation, and
 * engage opens ZenroTecDriver with the order request id. A one-second timer counts down on the
 * engage button and backgrounds the task when it runs out. A newer intent replaces both the shown
 * title and the id that engage passes on.
 */
package hk.zenrotec.ZenroTecDriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Timer;
import java.util.TimerTask;

public class OrderRequestNotificationDialogActivity extends Activity {
	Timer countdownTimer;
	public static final String EXTRA_SPEECH_FRAGMENTS = "speech_fragments";
	public static final String EXTRA_ORDER_REQUEST_ID = "order_request_id";
	public static final String EXTRA_ORDER_REQUEST_TITLE = "order_request_title";
	Button btnEngage;
	/**
	 * Countdown start. With ticks at 0 to 5 s, the button shows 5 down to 0, and the sixth tick
	 * drops this to -1, which cancels the timer and backgrounds the task.
	 */
	int timeLeft = 5;
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A newer order request replaces the shown one: its title shows, and engage opens it.
		setIntent(intent);
		((TextView) findViewById(R.id.message)).setText(intent.getStringExtra(EXTRA_ORDER_REQUEST_TITLE));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets the server URL before anything here calls the REST client.
		ZenroTecRestClient.BaseURL = Configuration.get("ServerURL");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_request_notification_dialog);

		Intent intent = getIntent();
		String title = intent.getStringExtra(EXTRA_ORDER_REQUEST_TITLE);
		TextView textView = (TextView) findViewById(R.id.message);
		textView.setText(title);

		Button btnIgnore = (Button) findViewById(R.id.button_ignore);
		btnIgnore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("ZenroTec", "Finishing this shit");
				moveTaskToBack(false);
			}
		});
		
		Button btnSignOff = (Button) findViewById(R.id.button_sign_off);
		btnSignOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ZenroTec", "Signing off");
				Context ctx = OrderRequestNotificationDialogActivity.this;
				String authString = ZenroTecPlugin.getPref(ctx, "authString");
				String driverId = ZenroTecPlugin.getPref(ctx, "driverId");
				// Without both an auth string and a driver id, no sign-off request is sent and the
				// activity just closes.
				if (authString == null || authString.length() == 0 || driverId == null || driverId.length() == 0) {
					Log.d("ZenroTec", "auth session invalid/expired. bail...");
					finish();
					return;
				}
				try {
					// Null params and handler make putAuthed send an empty body and ignore the
					// response; the confirmation dialog shows whether or not the request succeeds.
					ZenroTecRestClient.putAuthed(OrderRequestNotificationDialogActivity.this.getApplicationContext(), 
							"/drivers/" + driverId + "/sign_off.json", null, null);
				} catch (Exception e) {
					e.printStackTrace();
					if (driverId == null) {
						Crashlytics.logException(e);
					} else {
						Crashlytics.setUserIdentifier(driverId);
					}
					Crashlytics.logException(e);
				}
				new AlertDialog.Builder(OrderRequestNotificationDialogActivity.this)
				.setMessage(getString(R.string.sign_off_message))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
			}
		});

		btnEngage = (Button) findViewById(R.id.button_engage);
		btnEngage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ZenroTecDriver.class);
				// SINGLE_TOP lets a ZenroTecDriver already on top receive this as a new intent
				// rather than opening a second copy. NEW_TASK is required because the start goes
				// through the application context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The id is read from the latest intent when engaged. Missing id defaults to 0.
				intent.putExtra("notifiedOrderRequestId", getIntent().getIntExtra(EXTRA_ORDER_REQUEST_ID, 0));
				getApplicationContext().startActivity(intent);
			}
		});

		countdownTimer = new Timer();
		countdownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer ticks run on a background thread, so view updates are posted to the UI
				// thread.
				OrderRequestNotificationDialogActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnEngage.setText(getString(R.string.see_message)
								+ "(" + timeLeft + ")");
						timeLeft--;
	                    if (timeLeft < 0) {
	                    	countdownTimer.cancel();
							moveTaskToBack(false);
	                    }
					}
				});
			}
		}, 0, 1000);

	}

}
