/*
 * Robolectric tests of the two-way bridge. Each test takes the HcWebViewInterface registered as
 * "Android" on a web view, calls it as a page would, and checks stored preferences, started
 * intents, scheduled alarms or the JavaScript the app then runs in the page. RecordingWebView
 * keeps what the web view loaded and scripts() reads it back, so most checks are substring matches
 * on JavaScript text. Calls that post work are followed by idle() before anything is checked.
 */
package lu.aldeza;

import static lu.aldeza.TownApp.idle;
import static lu.aldeza.TownApp.preferences;
import static lu.aldeza.TownApp.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.intent.CameraIntent;
import lu.aldeza.common.intent.ContactIntent;
import lu.aldeza.common.intent.EmailIntent;
import lu.aldeza.common.intent.EventIntent;
import lu.aldeza.common.intent.QrCodeIntent;
import lu.aldeza.common.intent.SmsIntent;
import lu.aldeza.common.intent.TelIntent;
import lu.aldeza.web.HcWebChromeClient;
import lu.aldeza.web.HcWebView;
import lu.aldeza.web.HcWebViewInterface;
import lu.syvicol.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;

/** The page's bridge (`Android`) and the app's calls into the page (cityapp.js). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Menu position of the agenda service, passed to onItemSelected.
	 */
	private static final int AGENDA = 2;

	@Test
	public void storageIsKeptAndHandedToThePage() throws Exception {
		HcActivity activity = TownApp.start(null).get();
		HcWebView web = activity.getCurrentWebView();
		HcWebViewInterface android = bridge(web);
		// Values are stored as given; this one is itself a JSON string.
		android.setStorage("selectedStreet", "{\"id\":\"12\",\"name\":\"Rue Haute\"}");
		android.setStorage("draft", "x");
		android.removeStorage("draft");

		SharedPreferences preferences = preferences();
		// Stored keys carry the "cityAppStorage" prefix; removing "draft" leaves no entry at all.
		assertEquals("{\"id\":\"12\",\"name\":\"Rue Haute\"}", preferences.getString("cityAppStorageselectedStreet", null));
		assertFalse(preferences.contains("cityAppStoragedraft"));

		TownApp.pageLoaded(web);
		// After the page loads, the app calls window.cityapp.setStorage with a Base64 string that
		// follows a space. Decoded as UTF-8, it is a JSON object keyed without the prefix.
		Matcher call = Pattern.compile("window\\.cityapp\\.setStorage\\(' ([A-Za-z0-9+/=]+)'\\)").matcher(scripts(web));
		assertTrue(call.find());
		JSONObject storage = new JSONObject(new String(Base64.decode(call.group(1), Base64.DEFAULT), "UTF-8"));
		// Each value is the raw string that was stored, so selectedStreet is parsed a second time
		// to reach its id.
		assertEquals("12", new JSONObject(storage.getString("selectedStreet")).getString("id"));
		assertFalse(storage.has("draft"));
	}

	@Test
	public void redirectOpensAServiceUrlOrRunsAFunction() {
		HcActivity activity = TownApp.start(null).get();
		HcWebView news = activity.getCurrentWebView();
		HcWebViewInterface android = bridge(news);

		// A "path" redirect opens the service and appends the parameter once the page has loaded:
		// "agenda/" + "a/b".
		android.redirect("agenda", "path", "a/b");
		idle();
		HcWebView agenda = activity.getCurrentWebView();
		assertEquals("agenda", agenda.getService().getIdentifier());
		TownApp.pageLoaded(agenda);
		assertEquals("https://www.syvicol.example/agenda/a/b", RecordingWebView.of(agenda).page());

		// A "url" redirect loads that address in the named service's existing web view.
		android.redirect("news", "url", "https://maps.syvicol.example/street/12");
		idle();
		assertEquals(news, activity.getCurrentWebView());
		assertEquals("https://maps.syvicol.example/street/12", RecordingWebView.of(news).page());

		// A "function" redirect runs the parameter as a javascript: URL in that service's page.
		android.redirect("news", "function", "showStreet(12)");
		idle();
		assertTrue(scripts(news).contains("javascript: showStreet(12)"));

		android.call("4711", "done", "failed"); // the page's callbacks are those of its last native action
		// The unknown identifier gets a 500 through "failed", the name stored by the call just
		// before.
		android.redirect("nowhere", "path", "a");
		idle();
		assertTrue(scripts(news).contains("failed('500',"));
	}

	@Test
	@Config(shadows = AttachedWebView.class)
	public void backFollowsWhatThePageSaid() {
		HcActivity activity = TownApp.start(null).get();
		HcWebView web = activity.getCurrentWebView();
		HcWebViewInterface android = bridge(web);

		// With "YES", back is handed to the page through window.cityapp.back() instead of the
		// activity.
		android.setCanGoBack("YES");
		activity.onBackPressed();
		idle();
		assertTrue(scripts(web).contains("window.cityapp.back();"));

		// An empty value falls back to the web view's own history: one goBack, and the activity
		// stays.
		android.setCanGoBack("");
		RecordingWebView.of(web).setCanGoBack(true);
		activity.onBackPressed();
		idle();
		assertEquals(1, RecordingWebView.of(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// With "NO", the activity finishes even though the web view still reports history from the
		// step above.
		android.setCanGoBack("NO");
		activity.onBackPressed();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nativeActionsStartTheirIntentAndAnswerThePage() throws Exception {
		HcActivity activity = TownApp.start(null).get();
		HcWebView web = activity.getCurrentWebView();
		HcWebViewInterface android = bridge(web);
		// A 40 × 30 bitmap serves both as the camera's "data" extra and, compressed to JPEG, as
		// the content behind the picked URI.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		Uri picked = Uri.parse("content://media/external/images/1");
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(photo)));
		String unavailable = activity.getString(R.string.camera_unavailable);

		String scan = "com.google.zxing.client.android.SCAN";
		// Image rows expect only the start of the Base64 JPEG. Empty or missing results expect the
		// error callback with code 500 and the camera_unavailable text. Rows with no result data
		// expect a fixed "Popup closed" success.
		Object[][] actions = { // the page's call, request code and intent action, the result, the page's callback
			{(Runnable) () -> android.qrcode("ok", "ko"), QrCodeIntent.REQ_CODE.getCode(), scan,
				new Intent().putExtra("QRCODE_RESULT", "https://www.syvicol.example/q/7"), "ok('200','https://www.syvicol.example/q/7')"},
			{(Runnable) () -> android.qrcode("ok", "ko"), QrCodeIntent.REQ_CODE.getCode(), scan,
				new Intent().putExtra("QRCODE_RESULT", ""), "ko('500','" + unavailable + "')"},
			{(Runnable) () -> android.takePicture("ok", "ko"), CameraIntent.REQ_CODE_PIC_TAKE.getCode(), MediaStore.ACTION_IMAGE_CAPTURE,
				new Intent().putExtra("data", photo), "ok('200','/9j/"},
			{(Runnable) () -> android.takePicture("ok", "ko"), CameraIntent.REQ_CODE_PIC_TAKE.getCode(), MediaStore.ACTION_IMAGE_CAPTURE,
				new Intent(), "ko('500','" + unavailable + "')"},
			{(Runnable) () -> android.selectPicture("ok", "ko"), CameraIntent.REQ_CODE_PIC_SELECT.getCode(), Intent.ACTION_GET_CONTENT,
				new Intent().setData(picked), "ok('200','/9j/"},
			{(Runnable) () -> android.selectPicture("ok", "ko"), CameraIntent.REQ_CODE_PIC_SELECT.getCode(), Intent.ACTION_GET_CONTENT,
				new Intent().setData(Uri.parse("file:///nowhere/missing.jpg")), "ko('500','" + unavailable + "')"},
			{(Runnable) () -> android.sms("+352 123", "Hello", "ok", "ko"), SmsIntent.REQ_CODE.getCode(), Intent.ACTION_SENDTO,
				null, "ok('200','SMS Popup closed')"},
			{(Runnable) () -> android.email("info@syvicol.example", "Bins", "Hello", "ok", "ko"), EmailIntent.REQ_CODE.getCode(), Intent.ACTION_SENDTO,
				null, "ok('200','Email Popup closed')"},
			{(Runnable) () -> android.addContact("Town hall", "+352 1", "info@syvicol.example", "ok", "ko"), ContactIntent.REQ_CODE.getCode(), ContactsContract.Intents.Insert.ACTION,
				null, "ok('200','Contact Popup closed')"},
			{(Runnable) () -> android.addEvent("Market", "Square", "2030-05-01 08:00:00", "2030-05-01 12:00:00", "ok", "ko"), EventIntent.REQ_CODE.getCode(), Intent.ACTION_INSERT,
				null, "ok('200','Event Popup closed')"},
			{(Runnable) () -> android.call("+352 123", "ok", "ko"), TelIntent.REQ_CODE.getCode(), Intent.ACTION_DIAL,
				null, "ok('200','Tel Popup closed')"},
		};
		// Scripts are cleared for each row so an earlier row's callback cannot satisfy a later
		// check; the expected callback doubles as the failure message of the request-code check.
		for (Object[] action : actions) {
			RecordingWebView.of(web).loaded.clear();
			((Runnable) action[0]).run();
			IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(action[4].toString(), action[1], started.requestCode);
			assertEquals(action[2], started.intent.getAction());
			// RESULT_OK with the row's data is delivered as the answer to the exact intent that
			// was started, as the system would deliver it.
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, (Intent) action[3]);
			idle();
			assertTrue(action[4] + " in " + scripts(web), scripts(web).contains("javascript: " + action[4]));
		}
	}

	@Test
	public void onlyPagesThatRegisteredGetPositions() {
		HcActivity activity = TownApp.start(null).get();
		HcWebView news = activity.getCurrentWebView();
		bridge(news).setLocalized(true);
		// Selecting agenda opens a second web view, so both pages stay loaded with different
		// registrations.
		activity.onItemSelected(AGENDA, null);
		HcWebView agenda = activity.getCurrentWebView();
		bridge(agenda).setLocalized(false);

		Location location = new Location("gps");
		location.setLatitude(49.75);
		location.setLongitude(6.125);
		location.setAccuracy(5);
		location.setAltitude(310);
		activity.onLocationChanged(location);
		idle();
		// Values go out as strings in Java's toString form, so accuracy 5 and altitude 310 become
		// '5.0' and '310.0'; the unregistered page gets nothing.
		assertTrue(scripts(news).contains("updatePosition('49.75','6.125','5.0','310.0')"));
		assertFalse(scripts(agenda).contains("updatePosition"));
	}

	@Test
	public void localNotificationIsScheduledShownAndRemoved() throws Exception {
		HcActivity activity = TownApp.start(null).get();
		HcWebViewInterface android = bridge(activity.getCurrentWebView());
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

		// The returned id must be numeric, since it is matched against the "uid" int extra of each
		// alarm's PendingIntent, read as 0 when absent.
		String id = android.addLocalNotification("2030-05-01 07:30:00", "Bins", "Put out the paper bin");
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
			if (Integer.parseInt(id) == shadowOf(scheduled.operation).getSavedIntent().getIntExtra("uid", 0)) {
				alarm = scheduled;
			}
		}
		// The alarm fires at the same date parsed in the default time zone, in epoch milliseconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-05-01 07:30:00").getTime(), alarm.triggerAtTime);

		// Firing the PendingIntent posts a notification under the same id, with the stored title
		// and message.
		alarm.operation.send();
		idle();
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		Notification shown = shadowOf(notifications).getNotification(Integer.parseInt(id));
		assertEquals("Bins", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Put out the paper bin", shown.extras.getString(Notification.EXTRA_TEXT));

		// Removing the notification cancels the alarm's PendingIntent.
		android.removeLocalNotification(id);
		assertTrue(shadowOf(alarm.operation).isCanceled());
	}

	@Test
	public void fullScreenVideoEndsOnBackPauseAndAnotherService() {
		ActivityController<HcActivity> controller = TownApp.start(null);
		HcActivity activity = controller.get();
		HcWebView web = activity.getCurrentWebView();
		HcWebChromeClient chrome = web.getVideoChromeClient();
		// CustomViewCallback has one method, onCustomViewHidden, so incrementAndGet stands in for
		// it and counts each time the app hides the video.
		AtomicInteger hidden = new AtomicInteger();
		WebChromeClient.CustomViewCallback callback = hidden::incrementAndGet;

		showVideo(activity, chrome, callback);
		assertTrue(chrome.isVideoRunning());
		// Back ends the video instead of leaving the activity.
		activity.onBackPressed();
		idle();
		assertFalse(chrome.isVideoRunning());
		assertFalse(activity.isFinishing());

		showVideo(activity, chrome, callback);
		// Pausing ends the video too.
		controller.pause().resume();
		assertFalse(chrome.isVideoRunning());

		showVideo(activity, chrome, callback);
		activity.onItemSelected(AGENDA, null);
		assertFalse(chrome.isVideoRunning());
		assertNotEquals(web, activity.getCurrentWebView());
		// Each of the three endings called onCustomViewHidden exactly once.
		assertEquals(3, hidden.get());
	}

	/** The page's video goes full screen; the video view takes the focus, which Robolectric's activity reports only when told. */
	private static void showVideo(HcActivity activity, HcWebChromeClient chrome, WebChromeClient.CustomViewCallback callback) {
		VideoView video = new VideoView(activity);
		chrome.onShowCustomView(video, callback);
		// Fails unless onShowCustomView gave the video the focus.
		assertTrue(video.isFocused());
		shadowOf(activity).setCurrentFocus(video);
	}

	/** Robolectric's WebView has no handler; an attached WebView has that of the main thread. */
	@Implements(WebView.class)
	public static class AttachedWebView extends RecordingWebView {
		@Implementation
		protected Handler getHandler() {
			// Each call returns a new Handler on the main looper, so posted runnables run on
			// idle().
			return new Handler(Looper.getMainLooper());
		}
	}

	private static HcWebViewInterface bridge(HcWebView webView) {
		// Returns the object registered under the name the page uses, "Android"; the cast fails if
		// anything else is registered there.
		return (HcWebViewInterface) shadowOf(webView).getJavascriptInterface("Android");
	}

	private static byte[] jpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90; these bytes are what the content resolver hands out for the picked
		// URI.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
