/*
 * Drives the app against the town's server files under TownApp.TOWN and checks its configuration,
 * update popup, garbage reminders, push registration and push notifications. Each test may rewrite
 * the served configuration JSON, or empty the hosts file so the servers do not answer. keep and
 * restore bracket every test, so each one starts from the same served JSON, without the copied
 * header icon and with the servers answering. Results are read from the app's shared preferences,
 * the files it saved, Robolectric's records of alarms, notifications, dialogs and started
 * services, and the server's log.
 */
package lu.aldeza;

import static lu.aldeza.TownApp.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.activities.LauncherActivity;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.push.firebase.HotCityFirebaseListenerService;
import lu.aldeza.push.firebase.RegistrationIntentService;
import lu.aldeza.web.HcWebView;
import lu.aldeza.web.HcWebViewInterface;
import lu.syvicol.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The jobs that talk to the town's servers (stubs/town), against the running stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TownServersTest {

	private static final Path SERVED = TownApp.TOWN.resolve("data/configurations/syvicol.json");
	private static final Path ICONS = TownApp.TOWN.resolve("data/app/icons");

	/**
	 * The served JSON as it was before the test, written back by restore.
	 */
	private String served;

	@Before
	public void keep() throws IOException {
		served = Files.readString(SERVED);
	}

	@After
	public void restore() throws IOException {
		Files.writeString(SERVED, served);
		// Only the first test creates this icon; deleteIfExists lets the other tests pass through
		// here too.
		Files.deleteIfExists(ICONS.resolve("header.png"));
		TownApp.townAnswers(true);
	}

	@Test
	public void configurationComesFromServerElseStoredCopyElseAsset() throws Exception {
		// Gives the header URL set below a file to download.
		Files.copy(ICONS.resolve("logo.png"), ICONS.resolve("header.png"));
		serve("\"News\"", "\"Town news\"");
		serve("\"pictureHeaderUrl\": null", "\"pictureHeaderUrl\": \"https://api.service-host.example/app/icons/header.png\"");

		HcActivity activity = TownApp.start(null).get();
		// The configuration fetched from the server is kept in preferences under
		// "deviceConfiguration".
		assertTrue(preferences().getString("deviceConfiguration", "").contains("Town news"));
		assertTrue(activity.getFileStreamPath("news.png").length() > 0);
		assertTrue(activity.getFileStreamPath("header.png").length() > 0);
		View row = drawerRow(activity, 0);
		assertEquals("Town news", ((TextView) row.findViewById(R.id.serviceLabel)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.iconService)).getDrawable());
		ImageView titleImage = activity.findViewById(R.id.custom_image_title);
		assertEquals(View.VISIBLE, titleImage.getVisibility());
		assertNotNull(titleImage.getDrawable());

		// With an empty hosts file the server cannot be reached, so the title can only come from
		// the copy stored in preferences.
		TownApp.townAnswers(false);
		assertEquals("Town news", drawerTitle(TownApp.start(null).get(), 0));

		// Without a server and without a stored copy, the app falls back to its bundled
		// configuration, whose first service is still "News".
		preferences().edit().remove("deviceConfiguration").commit();
		assertEquals("News", drawerTitle(TownApp.start(null).get(), 0));

		// a configuration kept by serialization comes back in a fresh process
		ByteArrayOutputStream kept = new ByteArrayOutputStream();
		new ObjectOutputStream(kept).writeObject(DeviceConfiguration.getSharedInstance());
		Field shared = DeviceConfiguration.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		// Clears the static shared instance, so the restored object is read back as if no
		// configuration had been loaded yet.
		shared.set(null, null);
		DeviceConfiguration restored = (DeviceConfiguration) new ObjectInputStream(new ByteArrayInputStream(kept.toByteArray())).readObject();
		assertEquals("News", restored.getCategories().get(0).getServices().get(0).getName());
		// Deserializing makes the restored object the shared instance again.
		assertSame(restored, DeviceConfiguration.getSharedInstance());
	}

	@Test
	public void resumeShowsUpdatePopupOnlyForNewerConfiguration() throws IOException {
		ActivityController<HcActivity> app = TownApp.start(null);
		idle(2); // the first launch checks nothing
		resumeOnSlowNetwork(app);
		// The served configuration has not changed yet, so the update text must not be the latest
		// popup message.
		assertNotEquals("A new version of the town's services is available.", latestPopup()); // same date

		serve("\"News\"", "\"Town news\"");
		// With this value raised, the served configuration counts as newer than the stored one,
		// which the popup below relies on.
		serve("1714000000", "1715000000");
		serve("A new version of the town's services is available.", "Version 2 is out.");
		// Kept so the test can show that accepting the update replaces the web view.
		HcWebView before = app.get().getCurrentWebView();
		resumeOnSlowNetwork(app);
		assertEquals("Version 2 is out.", latestPopup());
		// Accepting the popup applies the new configuration: the drawer shows the new title and a
		// fresh web view opens the news service.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TownApp.idle();
		assertEquals("Town news", drawerTitle(app.get(), 0));
		assertNotSame(before, app.get().getCurrentWebView());
		assertEquals("news", app.get().getCurrentWebView().getService().getIdentifier());
	}

	@Test
	public void aMenuOfCategoriesAloneOpensNoService() throws Exception {
		JSONObject configuration = new JSONObject(served);
		JSONArray categories = configuration.getJSONArray("versions").getJSONObject(0).getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			// Every category loses its services and gets a colour with eight hex digits.
			categories.getJSONObject(i).put("services", new JSONArray()).put("navbarBackgroundColor", "8C1C1380");
		}
		Files.writeString(SERVED, configuration.toString());

		HcActivity activity = TownApp.start(null).get();
		ListView list = activity.findViewById(R.id.hotcity_listview);
		// Only category rows remain in the drawer.
		assertEquals(2, list.getAdapter().getCount());
		// With no service anywhere, no web view is opened.
		assertNull(activity.getCurrentWebView());
		// A category's 8-digit colour has its alpha last, as a service's has
		assertEquals(Color.parseColor("#808C1C13"), ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
	}

	@Test
	public void garbageRemindersForActiveStreetAndTypesRingAndOpenGarbages() throws Exception {
		HcActivity activity = TownApp.start(null).get();
		// The JavaScript bridge that the page reaches under the name "Android"; setStorage stands
		// in for the page saving the chosen street.
		HcWebViewInterface bridge = (HcWebViewInterface) shadowOf(activity.getCurrentWebView()).getJavascriptInterface("Android");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

		bridge.setStorage("selectedStreet", street(false, false));
		new DeviceConfigurationManager(activity).checkDeviceConfiguration();
		// A street whose reminders are off schedules nothing and stores no reminder entry.
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertFalse(preferences().contains("cityAppStorageLocalNotification2500"));

		bridge.setStorage("selectedStreet", street(true, false));
		new DeviceConfigurationManager(activity).checkDeviceConfiguration();
		// The server's log shows that only the waste type switched on, paper, was requested for
		// address 12.
		assertTrue(serverLog().contains("GET /garbage/api/configurations/syvicol/addresses/12/notifications?garbages[]=paper 200"));
		// paper on 7 and 21 January 2030
		assertEquals(2, alarms.getScheduledAlarms().size());
		// SimpleDateFormat uses the JVM's default time zone, as the alarm times do, so 19:00 on
		// the 7th is compared in local time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-01-07 19:00").getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
		assertTrue(preferences().getString("cityAppStorageLocalNotification2501", "").contains("Paper collection"));
		assertFalse(preferences().contains("cityAppStorageLocalNotification2502"));

		// Firing the alarm and running the looper posts the reminder notification; tapping it
		// opens the garbages link.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		TownApp.idle();
		Notification reminder = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Paper collection", reminder.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Put out your paper tomorrow morning.", reminder.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("syvicol://garbages", shadowOf(reminder.contentIntent).getSavedIntents()[0].getDataString());

		// a first street with 4 collections, one at noon, then the street above with 2: each rings
		bridge.setStorage("selectedStreets", "[" + street(true, true) + "]");
		new DeviceConfigurationManager(activity).checkDeviceConfiguration();
		// Six alarms: four for the first street and two for the street from before.
		assertEquals(6, alarms.getScheduledAlarms().size());
		long noon = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-01-14 12:00").getTime();
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.triggerAtTime == noon));
	}

	@Test
	public void pushRegistrationPostsThenPatchesAndFallsBackToPost() throws IOException {
		TownApp.start(null);
		// Starting the app starts the registration service; the test runs that intent by hand
		// below.
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		String uuid = preferences().getString("deviceUUID", null);
		String device = "/push/api/configurations/syvicol/registrations/" + uuid;
		Path stored = TownApp.TOWN.resolve("data/registrations/syvicol/" + uuid + ".json");

		// The first registration keeps the token in preferences and makes the server store a file
		// named after the device's UUID.
		register(registration);
		assertEquals(token, preferences().getString("registrationId", null));
		assertTrue(preferences().getBoolean("sentTokenToServer", false));
		assertTrue(Files.readString(stored).contains(token));

		// A stored token that differs from the current one makes the next registration update the
		// device with a PATCH.
		preferences().edit().putString("registrationId", "old-token").commit();
		register(registration);
		assertTrue(serverLog().contains("PATCH " + device + " 200"));
		assertEquals(token, preferences().getString("registrationId", null));

		// Without the server's file the PATCH gets a 404; the app then posts again, which
		// recreates the file.
		Files.delete(stored);
		preferences().edit().putString("registrationId", "old-token").commit();
		register(registration);
		assertTrue(serverLog().contains("PATCH " + device + " 404"));
		assertTrue(Files.exists(stored));
		assertEquals(token, preferences().getString("registrationId", null));
		// Removed so that a later run starts without a stored registration.
		Files.delete(stored);
	}

	@Test
	public void pushMessageNotificationOpensItsTargetElseTheApp() {
		HotCityFirebaseListenerService service = Robolectric.setupService(HotCityFirebaseListenerService.class);
		service.onMessageReceived(new RemoteMessage("town", Map.of("title", "Road works", "body", "Main street is closed.", "target", "syvicol://news/works")));
		service.onMessageReceived(new RemoteMessage("town", Map.of("title", "Welcome", "body", "Hello.")));

		List<Notification> shown = shadowOf(notifications()).getAllNotifications();
		assertEquals(2, shown.size());
		for (Notification notification : shown) {
			String title = notification.extras.getString(Notification.EXTRA_TITLE);
			Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
			// The message without a target opens the app's bare link.
			assertEquals(title.equals("Road works") ? "syvicol://news/works" : "syvicol://", opens.getDataString());
			// Both links resolve to LauncherActivity, so tapping either one goes through the app's
			// normal start.
			assertEquals(LauncherActivity.class.getName(),
					service.getPackageManager().resolveActivity(opens, 0).activityInfo.name);
		}
	}

	private static void serve(String from, String to) throws IOException {
		String configuration = Files.readString(SERVED);
		// Fails the test when the text to replace is missing, instead of serving the file
		// unchanged.
		assertTrue(configuration.contains(from));
		Files.writeString(SERVED, configuration.replace(from, to));
	}

	/** Resumes the app: its check for a new configuration waits on the network, the main thread does not. */
	private static void resumeOnSlowNetwork(ActivityController<HcActivity> app) {
		List<Runnable> network = new ArrayList<Runnable>();
		// Async tasks are only collected here and not run, which holds back the network check.
		ShadowPausedAsyncTask.overrideExecutor(network::add);
		app.pause().resume();
		long start = System.currentTimeMillis();
		idle(2);
		// The looper is advanced two seconds of Robolectric's clock; taking less than one real
		// second shows that no step on the main thread blocked on the held tasks.
		assertTrue("the main thread waited for the network", System.currentTimeMillis() - start < 1000);
		// Runs the held checks on the test thread, as if the network had finally answered.
		for (Runnable check : network) {
			check.run();
		}
		// Lets the main looper deliver the checks' results, such as the popup.
		idle(1);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock by that many seconds and runs everything that falls
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static View drawerRow(HcActivity activity, int position) {
		ListView drawer = activity.findViewById(R.id.hotcity_listview);
		// A null view to reuse makes the adapter build a fresh row.
		return drawer.getAdapter().getView(position, null, drawer);
	}

	private static String drawerTitle(HcActivity activity, int position) {
		return ((TextView) drawerRow(activity, position).findViewById(R.id.serviceLabel)).getText().toString();
	}

	private static String latestPopup() {
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown.
		return popup == null ? null : String.valueOf(shadowOf(popup).getMessage());
	}

	/** A street of tour 12 whose paper reminders are on, and its residual and glass ones if everyType. */
	private static String street(boolean pushIsActive, boolean everyType) {
		// For example, street(true, false) switches on paper alone, matching the request with
		// garbages[]=paper checked above.
		return "{\"id\":\"12\",\"name\":\"Main street\",\"pushIsActive\":" + pushIsActive + ",\"wasteTypes\":["
				+ "{\"identifier\":\"paper\",\"pushIsActive\":true},{\"identifier\":\"residual\",\"pushIsActive\":" + everyType + "},"
				+ "{\"identifier\":\"glass\",\"pushIsActive\":" + everyType + "}]}";
	}

	private static void register(Intent registration) {
		// Creates the service and handles the intent at once on the test thread, so its
		// preferences and server calls are done before the next assertion.
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
	}

	private static String serverLog() throws IOException {
		// The whole log is read again on each call, and the assertions search it for lines of
		// method, path and status.
		return Files.readString(TownApp.TOWN.resolve("server.log"));
	}
}
