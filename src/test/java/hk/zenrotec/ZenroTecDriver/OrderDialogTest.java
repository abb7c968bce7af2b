/*
 * Opens OrderRequestNotificationDialogActivity with a title, order id 77 and speech fragments,
 * then checks its countdown label, the ignore, engage and sign-off buttons, and replacement by a
 * newer intent. Configuration's settings map is static, so setUp saves ServerURL and tearDown
 * writes it back after the sign-off test points it at a local DispatchApiServer. tearDown also
 * cancels the dialog's countdown timer, so every test must call open first, or tearDown fails on a
 * null dialog.
 */
package hk.zenrotec.ZenroTecDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import dispatchapi.DispatchApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order dialog, launched with the extras that PushMessageHandler puts in. */
@RunWith(RobolectricTestRunner.class)
public class OrderDialogTest {
	Application app;
	ActivityController<OrderRequestNotificationDialogActivity> controller;
	OrderRequestNotificationDialogActivity dialog;
	String serverUrl;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		serverUrl = Configuration.get("ServerURL");
	}

	@After
	public void tearDown() {
		dialog.countdownTimer.cancel();
		Configuration.settings.put("ServerURL", serverUrl);
	}

	void open() {
		Intent intent = new Intent(app, OrderRequestNotificationDialogActivity.class)
				.putExtra("order_request_title", "Central to Western")
				.putExtra("order_request_id", 77)
				.putExtra("speech_fragments", "中環,去,西隧");
		controller = Robolectric.buildActivity(OrderRequestNotificationDialogActivity.class, intent).setup();
		dialog = controller.get();
	}

	Button button(int id) {
		return (Button) dialog.findViewById(id);
	}

	@Test
	public void showsTitleAndCountsDownThenMovesBack() throws Exception {
		open();
		assertEquals("Central to Western", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		List<String> ticks = new ArrayList<String>();
		// Runs up to 80 rounds of 100 ms. A label is recorded only when it changes, so each
		// countdown value appears once however many rounds it lasts, and the loop ends as soon as
		// the task moves back.
		for (int i = 0; i < 80 && !shadowOf(dialog).isTaskMovedToBack(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			String text = button(R.id.button_engage).getText().toString();
			if (ticks.isEmpty() || !ticks.get(ticks.size() - 1).equals(text)) ticks.add(text);
		}
		// So the count starts at 5, and the task moves back after it shows 0.
		assertEquals(Arrays.asList("See order(5)", "See order(4)", "See order(3)", "See order(2)",
				"See order(1)", "See order(0)"), ticks);
		assertTrue(shadowOf(dialog).isTaskMovedToBack());
	}

	@Test
	public void ignoreMovesBackAndEngageOpensTheApp() {
		open();
		button(R.id.button_ignore).performClick();
		// Ignore leaves the activity in place, which is why engage can still be clicked below.
		assertTrue(shadowOf(dialog).isTaskMovedToBack());

		button(R.id.button_engage).performClick();
		Intent engaged = shadowOf(app).getNextStartedActivity();
		assertEquals(ZenroTecDriver.class.getName(), engaged.getComponent().getClassName());
		assertEquals(77, engaged.getIntExtra("notifiedOrderRequestId", 0));
	}

	@Test
	public void newerOrderReplacesTheShownOne() {
		open();
		// A copy of the first intent with a new title and id, delivered through newIntent to the
		// activity already shown.
		controller.newIntent(new Intent(dialog.getIntent()).putExtra("order_request_title", "Mong Kok to Tsuen Wan")
				.putExtra("order_request_id", 78));
		assertEquals("Mong Kok to Tsuen Wan", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		button(R.id.button_engage).performClick();
		assertEquals(78, shadowOf(app).getNextStartedActivity().getIntExtra("notifiedOrderRequestId", 0));
	}

	@Test
	public void signOffReachesServerAndShowsMessage() throws Exception {
		DispatchApiServer server = new DispatchApiServer(0, "42", "secret", 60000);
		try {
			// Sign-off goes to the URL in Configuration's ServerURL, so it is pointed at the local
			// server; the prefs below match the server's credentials.
			Configuration.settings.put("ServerURL", "http://127.0.0.1:" + server.getPort());
			ZenroTecPlugin.setPref(app, "driverId", "42");
			ZenroTecPlugin.setPref(app, "authString", "secret");
			open();
			button(R.id.button_sign_off).performClick();
			LocationServiceTest.idleUntil(server::isSignedOff);
			AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.sign_off_message), shadowOf(message).getMessage().toString());
			// The activity keeps running until the sign-off message is confirmed.
			assertFalse(dialog.isFinishing());
			message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(dialog.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void signOffWithoutCredentialsJustFinishes() {
		// No credentials are stored in this test, so sign-off finishes at once and shows no
		// message.
		open();
		button(R.id.button_sign_off).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
