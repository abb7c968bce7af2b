/*
 * Launches ZenroTecDriver through the package's launch intent and checks the application class,
 * the loaded settings, the foreground flag and the web view setup. It then drives onJsAlert on the
 * installed chrome client, both while the activity is live and after it finishes.
 */
package hk.zenrotec.ZenroTecDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app's start and its web alerts. */
@RunWith(RobolectricTestRunner.class)
public class ZenroTecDriverTest {
	ActivityController<ZenroTecDriver> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest makes another activity the launcher.
		assertEquals(ZenroTecDriver.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(ZenroTecDriver.class, launcher).setup();
	}

	static WebView webView(ZenroTecDriver activity) {
		// The web view is taken as the first child of the content root, so a change in layout
		// breaks this cast.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startsFromManifestWithSettingsAndTracksForeground() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ZenroTecDriverApplication);
		// The test never calls Configuration.init, so these values must already be in the settings
		// map.
		assertEquals("no", Configuration.get("IsChina"));
		assertEquals("http://127.0.0.1:3000", Configuration.get("ServerURL"));

		ActivityController<ZenroTecDriver> controller = launch();
		assertTrue(ZenroTecDriver.isRunning);
		WebView web = webView(controller.get());
		assertTrue(shadowOf(web).getWebChromeClient() instanceof ZenroTecCordovaChromeClient);
		assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
		controller.pause();
		assertFalse(ZenroTecDriver.isRunning);
	}

	@Test
	public void alertShowsOnLiveActivityAndIsCancelledWhileFinishing() {
		ZenroTecDriver activity = launch().get();
		WebView web = webView(activity);
		WebChromeClient client = shadowOf(web).getWebChromeClient();
		// A one-slot array lets the anonymous receiver record the result; it stays null until the
		// dialog is answered.
		final Boolean[] answer = new Boolean[1];
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				answer[0] = result.getResult();
			}
		};

		assertTrue(client.onJsAlert(web, "file:///android_asset/www/index.html", "New order", new JsResult(receiver)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New order", shadowOf(dialog).getMessage().toString());
		assertNull(answer[0]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click's result reach the receiver before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(answer[0]);

		activity.finish();
		JsResult late = new JsResult(receiver);
		// Once the activity is finishing, the alert is still reported as handled, but its result
		// is cancelled and no new dialog appears, as the unchanged latest dialog shows.
		assertTrue(client.onJsAlert(web, "file:///android_asset/www/index.html", "Late", late));
		assertTrue(shadowOf(late).wasCancelled());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
