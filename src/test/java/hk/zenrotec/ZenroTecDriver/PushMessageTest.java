/*
 * Delivers push messages to MyUmengIntentService as JSON in a body extra, runs the service
 * synchronously, then inspects posted notifications, started activities and services, and stored
 * prefs. Order requests post under ids that cycle through 1, 2 and 3 and, when the app is not in
 * the foreground, open the order dialog. Content pages post under their own notification_id. setUp
 * clears the static handler and isRunning and turns driver login, notifications and voice on, so
 * each test sets only what differs.
 */
package hk.zenrotec.ZenroTecDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushed order requests and content pages, delivered to MyUmengIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	Application app;
	ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The handler is static, so one left by an earlier test would carry over; this class
		// expects its first order under id 1.
		MyUmengIntentService.handler = null;
		ZenroTecDriver.isRunning = false;
		ZenroTecPlugin.setPref(app, "driverId", "42");
		ZenroTecPlugin.setPref(app, "globalNotification", "on");
		ZenroTecPlugin.setPref(app, "pushNotificationVoice", "on");
	}

	/** Delivers a push whose body.custom holds the given keys and values, as the push service does. */
	void push(String... custom) throws Exception {
		JSONObject fields = new JSONObject();
		// Arguments pair up as key then value, all strings, and an odd count throws;
		// order_request_id arrives as "77" yet reaches the dialog as an int.
		for (int i = 0; i < custom.length; i += 2) fields.put(custom[i], custom[i + 1]);
		String body = new JSONObject().put("body", new JSONObject().put("custom", fields)).toString();
		Intent intent = new Intent(app, MyUmengIntentService.class).putExtra("body", body);
		// handleIntent runs the work on the test thread, so its effects are visible as soon as
		// push returns.
		Robolectric.buildIntentService(MyUmengIntentService.class, intent).create().handleIntent();
	}

	void pushOrder(String title) throws Exception {
		push("instruction", "NOTIFY_NEW_ORDER_REQUEST", "order_request_id", "77", "title", title,
				"body", "Central to Western", "speech", "中環,去,西隧");
	}

	Uri chime() {
		return Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notification);
	}

	@Test
	public void orderRequestNotifiesAndOpensDialogWithIdsCycling() throws Exception {
		pushOrder("Order A");
		Notification n = notifications.getNotification(1);
		assertEquals("Order A", shadowOf(n).getContentTitle().toString());
		assertEquals("Central to Western", shadowOf(n).getContentText().toString());
		// The app isn't running, so Speaker stays silent: the chime is what the driver hears.
		assertEquals(chime(), n.sound);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ZenroTecDriver.class.getName(), open.getComponent().getClassName());
		// The tag is the notification id as a string.
		assertEquals("1", open.getStringExtra("notificationTag"));
		assertEquals(77, open.getIntExtra("notifiedOrderRequestId", 0));
		assertEquals("hk.zenrotec.ZenroTecDriver.NOTIFY_NEW_ORDER_REQUEST", open.getAction());

		// isRunning is false, so the dialog is started and receives the title, id and speech.
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(OrderRequestNotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("Order A", dialog.getStringExtra(OrderRequestNotificationDialogActivity.EXTRA_ORDER_REQUEST_TITLE));
		assertEquals(77, dialog.getIntExtra(OrderRequestNotificationDialogActivity.EXTRA_ORDER_REQUEST_ID, 0));
		assertEquals("中環,去,西隧", dialog.getStringExtra(OrderRequestNotificationDialogActivity.EXTRA_SPEECH_FRAGMENTS));

		pushOrder("Order B");
		pushOrder("Order C");
		pushOrder("Order D");
		// B takes id 2, C id 3, and D wraps to 1, replacing A, so three notifications remain.
		assertEquals(3, notifications.size());
		assertEquals("Order D", shadowOf(notifications.getNotification(1)).getContentTitle().toString());
		assertEquals("Order C", shadowOf(notifications.getNotification(3)).getContentTitle().toString());
		assertEquals("2", shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent()
				.getStringExtra("notificationTag"));
	}

	@Test
	public void soundPreferencesPickChimeOrSpeech() throws Exception {
		// With voice off the chime plays; with voice on it also plays while the app is not
		// running, as in the first test.
		ZenroTecPlugin.setPref(app, "pushNotificationVoice", "off");
		pushOrder("Order A");
		assertEquals(chime(), notifications.getNotification(1).sound);

		// While the app runs there is no dialog: the speech goes to the voice announcer.
		ZenroTecDriver.isRunning = true;
		ZenroTecPlugin.setPref(app, "pushNotificationVoice", "on");
		// Cleared so the null check below sees only what Order B started.
		shadowOf(app).clearNextStartedActivities();
		pushOrder("Order B");
		// Order B is this test's second order, so it sits under id 2.
		assertNull(notifications.getNotification(2).sound);
		assertNull(shadowOf(app).getNextStartedActivity());
		Intent speak = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.COMMAND_TEXT_TO_SPEECH, speak.getStringExtra(LocationService.EXTRA_COMMAND));
		assertEquals("中環,去,西隧", speak.getStringExtra(LocationService.EXTRA_SPEECH_FRAGMENTS));
	}

	@Test
	public void loggedOffOrPushOffShowsNothing() throws Exception {
		ZenroTecPlugin.setPref(app, "driverId", "");
		pushOrder("Order A");
		ZenroTecPlugin.setPref(app, "driverId", "42");
		// The key pushNotification is separate from globalNotification, which setUp turned on.
		ZenroTecPlugin.setPref(app, "pushNotification", "off");
		pushOrder("Order B");
		assertEquals(0, notifications.size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void contentPageNotifiesUnderItsIdWithSlugAndChime() throws Exception {
		// The notification_id string 9 becomes the notification id, and the slug is both stored
		// and appended to the intent's action.
		push("instruction", "SHOW_CONTENT_PAGE", "notification_id", "9", "slug", "news",
				"title", "Fare update", "body", "New fares");
		Notification n = notifications.getNotification(9);
		assertEquals("Fare update", shadowOf(n).getContentTitle().toString());
		assertEquals(chime(), n.sound);
		assertEquals("news", ZenroTecPlugin.getPref(app, "notifiedContentPageSlug"));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("hk.zenrotec.ZenroTecDriver.SHOW_CONTENT_PAGE.news", open.getAction());
		assertEquals("news", open.getStringExtra("notifiedContentPageSlug"));
	}

	@Test
	public void unknownInstructionAndIidMessageShowNothing() throws Exception {
		push("instruction", "SOMETHING_ELSE", "title", "?");
		// A message whose from field names the iid sender is dropped even with valid content-page
		// fields, so no slug is stored.
		push("from", "google.com/iid", "instruction", "SHOW_CONTENT_PAGE", "notification_id", "9", "slug", "x");
		assertEquals(0, notifications.size());
		assertNull(ZenroTecPlugin.getPref(app, "notifiedContentPageSlug"));
	}
}
