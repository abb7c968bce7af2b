/*
 * LocationService.speak only starts the service, so each speak call passes the started intent to
 * one shared service instance and reads its speaker's queue and isPlaying flag. Each clip is
 * registered with ShadowMediaPlayer as 100 ms long, so idling the main looper for 100 ms finishes
 * the current clip. The create listener records every MediaPlayer in creation order.
 */
package hk.zenrotec.ZenroTecDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The text_to_speech command plays the order's clips through Speaker. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {
	static final String ORDER = "中環,去,西隧,未知";
	/**
	 * The chime comes first, then one clip per known fragment; the last fragment has no clip.
	 */
	static final List<Integer> ORDER_CLIPS = Arrays.asList(R.raw.notification_short, R.raw.loc_05, R.raw.com_04, R.raw.com_06);

	Application app;
	ServiceController<LocationService> service;
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		for (int clip : ORDER_CLIPS) {
			// MediaInfo(100, 0) gives each clip a length of 100 ms and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(clip(clip), new MediaInfo(100, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Launching the activity sets isRunning, without which Speaker queues nothing.
		Robolectric.buildActivity(ZenroTecDriver.class).setup();
		service = Robolectric.buildService(LocationService.class).create();
	}

	DataSource clip(int resId) {
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + resId);
	}

	/** As PushMessageHandler does while the app runs; the started service takes the command. */
	Speaker speak(String utterance) {
		LocationService.speak(app, utterance);
		Intent intent = shadowOf(app).getNextStartedService();
		service.withIntent(intent).startCommand(0, 1);
		return service.get().speaker;
	}

	List<Integer> played() {
		List<Integer> clips = new ArrayList<Integer>();
		for (MediaPlayer p : players) clips.add(shadowOf(p).getSourceResId());
		return clips;
	}

	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void orderPlaysChimeThenKnownFragmentsOneAtATime() {
		Speaker speaker = speak(ORDER);
		// Right after speak, the playing clip is still at the head of the queue, so all four clips
		// are there.
		assertEquals(ORDER_CLIPS, speaker.queue);
		for (int i = 1; i <= ORDER_CLIPS.size(); i++) {
			assertEquals(i, players.size());
			assertTrue(shadowOf(players.get(i - 1)).isReallyPlaying());
			idle(100);
		}
		assertEquals(ORDER_CLIPS, played());
		assertTrue(speaker.queue.isEmpty());
		assertFalse(speaker.isPlaying);
	}

	@Test
	public void silentWhileAppNotRunningOrInCall() {
		// Neither the stopped app nor a ringing call lets any clip be queued or any player be
		// created.
		ZenroTecDriver.isRunning = false;
		Speaker speaker = speak(ORDER);
		assertTrue(speaker.queue.isEmpty());

		ZenroTecDriver.isRunning = true;
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		speak(ORDER);
		assertTrue(speaker.queue.isEmpty());
		assertTrue(players.isEmpty());
	}

	@Test
	public void failedClipClearsQueueAndNextSpeakStartsAfresh() {
		// The second clip fails to load. Once the chime ends, the failure empties the queue and
		// stops playback, and the next utterance starts afresh with its own chime.
		ShadowMediaPlayer.addException(clip(R.raw.loc_05), new IOException("broken clip"));
		Speaker speaker = speak(ORDER);
		idle(100);
		assertTrue(speaker.queue.isEmpty());
		assertFalse(speaker.isPlaying);

		speak("西隧");
		assertEquals(Arrays.asList(R.raw.notification_short, R.raw.com_06), speaker.queue);
		assertTrue(speaker.isPlaying);
	}

	@Test
	public void overfullQueueIsReset() {
		Speaker speaker = null;
		// Without idling, the first chime never ends, so 13 orders of 4 clips leave 52 queued; the
		// next utterance then replaces them instead of adding 2 more.
		for (int i = 0; i < 13; i++) speaker = speak(ORDER);
		assertEquals(52, speaker.queue.size());
		speak("西隧");
		assertEquals(Arrays.asList(R.raw.notification_short, R.raw.com_06), speaker.queue);
		assertTrue(speaker.isPlaying);
	}
}
