/*
 * Runs LocationService under Robolectric with the shadow location manager. A start command
 * registers a network-provider listener at the stored interval and sets the updating flag, a
 * repeating alarm starts a one-off command, and a remove command undoes both. The upload tests
 * start DispatchApiServer on a free port and point the currentServerUrl pref at it before the
 * service starts. They then simulate a fix and poll the main looper until the server has recorded
 * the form fields. setUp stores credentials that match the ones each server is built with and pins
 * the default time zone; tearDown restores the zone and stops any server.
 */
package hk.zenrotec.ZenroTecDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import dispatchapi.DispatchApiServer;

import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

/** Location commands, upload and the server's reply, against the dispatch API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	Application app;
	ShadowLocationManager locations;
	DispatchApiServer server;
	/**
	 * Holds the default zone found in setUp so tearDown can put it back for later tests.
	 */
	TimeZone zone;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		ZenroTecPlugin.setPref(app, "LocationUpdateInterval", "60000");
		ZenroTecPlugin.setPref(app, "driverId", "42");
		ZenroTecPlugin.setPref(app, "authString", "secret");
		ZenroTecPlugin.setPref(app, "country", "HK");
		zone = TimeZone.getDefault();
		// Fix times are formatted in this zone, hence the +0800 in the uploaded timestamp.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		if (server != null) server.stop();
	}

	/** Waits for loopj's reply, which comes on the main looper. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds with a 10 ms sleep each, so a reply gets at least about five seconds
		// before the assert below fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static Intent command(String command) {
		return new Intent(RuntimeEnvironment.getApplication(), LocationService.class)
				.putExtra(LocationService.EXTRA_COMMAND, command);
	}

	ServiceController<LocationService> startService(int frequency) throws Exception {
		// Port 0 lets the server pick a free port; frequency is the interval the service adopts
		// from the server's reply, as the re-registration test shows.
		server = new DispatchApiServer(0, "42", "secret", frequency);
		ZenroTecPlugin.setPref(app, "currentServerUrl", "http://127.0.0.1:" + server.getPort());
		return Robolectric.buildService(LocationService.class,
				command(LocationService.COMMAND_REQUEST_LOCATION_UPDATES)).create().startCommand(0, 1);
	}

	long interval() {
		// After re-registration the tests still find a single listener, so index 0 is the current
		// request.
		return locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis();
	}

	boolean updating() {
		// Reads the flag straight from the prefs file ZenroTecPlugin uses, taking false when it
		// was never written.
		return app.getSharedPreferences("ZenroTecPrefs", Context.MODE_PRIVATE)
				.getBoolean(LocationService.PREF_IS_UPDATING_LOCATIONS, false);
	}

	/**
	 * Shifts both wall time and elapsed realtime by the same minutes, so a later fix is newer on
	 * both clocks: minutes 2 adds 120000 ms and 120000000000 ns.
	 */
	static Location fix(double lat, double lon, long minutes) {
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(20f);
		// 2026-12-18 08:30 in Hong Kong
		loc.setTime(1797553800000L + minutes * 60000);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + minutes * 60000000000L);
		return loc;
	}

	@Test
	public void commandsRegisterAndRemoveUpdatesAndTheAlarmRestartsThem() {
		ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class,
				command(LocationService.COMMAND_REQUEST_LOCATION_UPDATES)).create().startCommand(0, 1);
		LocationService service = controller.get();
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		assertEquals(60000, interval());
		assertTrue(updating());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The service schedules a half-hour repeating alarm; firing it and idling the looper
		// yields a start of the service with the one-off command.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent oneOff = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.COMMAND_ONE_OFF_LOCATION_UPDATE, oneOff.getStringExtra(LocationService.EXTRA_COMMAND));

		controller.withIntent(command(LocationService.COMMAND_REMOVE_LOCATION_UPDATES)).startCommand(0, 2);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertFalse(updating());

		// A late one-off and a sticky restart do nothing while updates are off.
		controller.withIntent(oneOff).startCommand(0, 3);
		service.onStartCommand(null, 0, 4);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		// An intent without a command is ignored.
		service.setIsUpdatingLocations(true);
		controller.withIntent(new Intent(app, LocationService.class)).startCommand(0, 5);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		// With the flag on, a restarted service resumes from the one-off and from a null intent.
		Robolectric.buildService(LocationService.class, oneOff).create().startCommand(0, 6);
		assertEquals(1, locations.getLocationUpdateListeners().size());
		// A second fresh instance adds its own listener, and the one from the previous instance is
		// not removed, so the count reaches 2.
		Robolectric.buildService(LocationService.class).create().get().onStartCommand(null, 0, 7);
		assertEquals(2, locations.getLocationUpdateListeners().size());
	}

	@Test
	public void fixIsPutToTheServerAndMissingAuthStopsUpdates() throws Exception {
		startService(60000);
		locations.simulateLocation(fix(22.2819, 114.1582, 0));
		idleUntil(() -> server.getLastLocation() != null);
		Map<String, String> sent = server.getLastLocation();
		// Outside China mode the coordinates go out as given, and accuracy 20f is formatted as
		// 20.0.
		assertEquals("22.2819", sent.get("driver[location_lat]"));
		assertEquals("114.1582", sent.get("driver[location_lon]"));
		assertEquals("20.0", sent.get("driver[location_accuracy]"));
		assertEquals("2026-12-18T08:30+0800", sent.get("driver[location_updated_at]"));
		assertEquals("HK", sent.get("country"));

		// With authString empty, the next fix makes the service remove its listeners and clear the
		// flag.
		ZenroTecPlugin.setPref(app, "authString", "");
		locations.simulateLocation(fix(22.3, 114.2, 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertFalse(updating());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chinaModeSendsBaiduCoordinates() throws Exception {
		startService(60000);
		locations.simulateLocation(fix(39.915, 116.404, 0));
		idleUntil(() -> server.getLastLocation() != null);
		assertEquals(39.922700, Double.parseDouble(server.getLastLocation().get("driver[location_lat]")), 1e-6);
		assertEquals(116.416627, Double.parseDouble(server.getLastLocation().get("driver[location_lon]")), 1e-6);
	}

	@Test
	public void newFrequencyFromServerReregistersUpdates() throws Exception {
		startService(30000);
		locations.simulateLocation(fix(22.2819, 114.1582, 0));
		// The pref changing to 30000 marks that the server's reply was handled; a single listener
		// at 30000 shows the old registration was replaced, not joined.
		idleUntil(() -> "30000".equals(ZenroTecPlugin.getPref(app, "LocationUpdateInterval")));
		assertEquals(1, locations.getLocationUpdateListeners().size());
		assertEquals(30000, interval());
		assertTrue(updating());
	}

	@Test
	public void failedUploadClearsAuthAndNextFixStopsUpdates() throws Exception {
		startService(60000);
		// This value differs from the server's credentials, so the upload fails, the service
		// blanks authString and the server records nothing, yet updates stay on until the next
		// fix.
		ZenroTecPlugin.setPref(app, "authString", "expired");
		locations.simulateLocation(fix(22.2819, 114.1582, 0));
		idleUntil(() -> "".equals(ZenroTecPlugin.getPref(app, "authString")));
		assertNull(server.getLastLocation());
		assertTrue(updating());

		locations.simulateLocation(fix(22.3, 114.2, 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertFalse(updating());
	}
}
