/*
 * Robolectric tests of the device services the app uses: location permission and providers,
 * connectivity changes, NFC foreground dispatch and Bluetooth beacon scanning. Each test shapes
 * the shadow services before TownApp starts the activity. It then drives them with simulated
 * fixes, broadcasts, new intents or scan results, and checks the configuration flags, the started
 * intents and the scripts sent to the current page. Helpers build Wi-Fi network states, NFC
 * adapters, beacon scan results and location fixes.
 */
package lu.aldeza;

import static lu.aldeza.TownApp.idle;
import static lu.aldeza.TownApp.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.beacon.impl.BeaconServiceImpl;
import lu.aldeza.common.intent.GpsIntent;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.web.HcWebView;
import lu.aldeza.web.HcWebViewInterface;
import lu.syvicol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app on Robolectric's devices: location, connectivity, NFC and beacons. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * Shared by all tests; provider states and fixes are set through the location manager's shadow
	 * before the app starts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	@Test
	public void locationAsksPermissionAlertsOnceAndReachesRegisteredPagesWhileResumed() {
		// With both providers off and the permission not granted, the app asks for the permission
		// and reports GPS as off.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityController<HcActivity> app = TownApp.start(null);
		HcActivity activity = app.get();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(CityAppConfiguration.getSharedInstance().getGpsStatus());

		// GPS and network off: the settings alert, once; OK opens the location settings
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		// Discarded so that the next started-for-result is the one the alert's OK button opens.
		shadowOf(activity).getNextStartedActivityForResult(); // the permission request
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// The app recognises the return from the settings by this request code.
		assertEquals(GpsIntent.REQ_CODE.getCode(), settings.requestCode);

		// the page registers for positions; back from the settings with GPS on, the location is read again
		HcWebView webView = activity.getCurrentWebView();
		((HcWebViewInterface) shadowOf(webView).getJavascriptInterface("Android")).setLocalized(true);
		// GPS on, with a last known fix at 49.61 and accuracy 12: the settings result makes the
		// app read it, sending longitude 6.1 and altitude 300 from fix().
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(49.61, 12));
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle();
		assertTrue(scripts(webView).contains("updatePosition('49.61','6.1','12.0','300.0')"));
		// Still one dialog: the alert is not shown again on return.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

		// a new fix reaches the page; none while paused; resumed, again
		shadowOf(locations).simulateLocation(fix(49.62, 5));
		// The fix sent while paused must not reach the page, so updates stop on pause and start
		// again on resume.
		app.pause();
		shadowOf(locations).simulateLocation(fix(49.63, 5));
		idle();
		assertTrue(scripts(webView).contains("updatePosition('49.62'"));
		assertFalse(scripts(webView).contains("updatePosition('49.63'"));
		app.resume();
		shadowOf(locations).simulateLocation(fix(49.64, 5));
		idle();
		assertTrue(scripts(webView).contains("updatePosition('49.64'"));
	}

	@Test
	public void grantedPermissionIsNotAskedAgainAndGpsAloneLocates() {
		// With the permission granted before start, no request is made, and GPS alone gives status
		// true and no alert.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		HcActivity activity = TownApp.start(null).get();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertTrue(CityAppConfiguration.getSharedInstance().getGpsStatus());
		assertEquals(0, ShadowAlertDialog.getShownDialogs().size());
		HcWebView webView = activity.getCurrentWebView();
		((HcWebViewInterface) shadowOf(webView).getJavascriptInterface("Android")).setLocalized(true);
		shadowOf(locations).simulateLocation(fix(49.62, 5));
		idle();
		assertTrue(scripts(webView).contains("updatePosition('49.62'"));
	}

	@Test
	public void connectivityLossMarksEveryPageOfflineAndAFailedPageShowsTheErrorView() {
		HcActivity activity = TownApp.start(null).get();
		HcWebView news = activity.getCurrentWebView();
		// Opening agenda keeps news alive, so the broadcast is checked on two web views.
		activity.displayApplication("agenda", null);
		idle();
		HcWebView agenda = activity.getCurrentWebView();

		// One connectivity broadcast changes the online state of every open web view.
		network(activity, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		assertFalse(news.isOnline());
		assertFalse(agenda.isOnline());

		// Error -2 on agenda's URL replaces the page with the bundled error view, which after its
		// load gets setValues with 'OK' and the connection_error text.
		shadowOf(agenda).getWebViewClient().onReceivedError(agenda, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.syvicol.example/agenda/");
		assertEquals("file:///android_asset/connection_error_view.html", RecordingWebView.of(agenda).page());
		TownApp.pageLoaded(agenda);
		assertTrue(scripts(agenda).contains("setValues('OK','" + activity.getString(R.string.connection_error) + "')"));

		network(activity, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		assertTrue(news.isOnline());
		assertTrue(agenda.isOnline());
	}

	@Test
	public void nfcTagTextReachesTheCurrentPage() {
		// With NFC on, the status flag is true and foreground dispatch is enabled for this
		// activity.
		NfcAdapter adapter = nfc();
		shadowOf(adapter).setEnabled(true);
		ActivityController<HcActivity> app = TownApp.start(null);
		HcActivity activity = app.get();
		assertTrue(CityAppConfiguration.getSharedInstance().getNfcStatus());
		assertSame(activity, shadowOf(adapter).getEnabledActivity());

		// the system fills the dispatch intent with the tag and brings it to the activity in front
		Intent dispatch = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
		// The dispatch PendingIntent targets HcActivity itself, so a tag arrives as a new intent
		// to the running activity.
		assertEquals(HcActivity.class.getName(), dispatch.getComponent().getClassName());
		// A text record "hello" tagged "en"; the page gets only the text, without the language.
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "hello"));
		app.newIntent(new Intent(dispatch).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message}));
		idle();
		assertTrue(scripts(activity.getCurrentWebView()).contains("nfcReaderCallback('hello')"));
	}

	@Test
	public void nfcOffGivesStatusFalseAndNoDispatch() {
		NfcAdapter adapter = nfc();
		// With NFC off, no dispatch is registered.
		shadowOf(adapter).setEnabled(false);
		TownApp.start(null);
		assertFalse(CityAppConfiguration.getSharedInstance().getNfcStatus());
		assertNull(shadowOf(adapter).getEnabledActivity());
	}

	@Test
	public void beaconOfTheDownloadedListsOpensItsService() {
		// Enabling the default adapter makes the Bluetooth status true.
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		HcActivity activity = TownApp.start(null).get();
		assertTrue(CityAppConfiguration.getSharedInstance().getBluetoothStatus());
		ShadowBluetoothLeScanner scanner = Shadow.extract(bluetooth.getBluetoothLeScanner());
		// syvicol has no beacon list: no scan
		assertTrue(scanner.getScanCallbacks().isEmpty());

		// Builds the "vde" configuration, whose beacon lists make configureBeaconListener start a
		// scan.
		CityAppConfiguration.getSharedInstance().buildConfiguration("release", "vde", "7.0.1");
		new BeaconServiceImpl(activity, activity).configureBeaconListener();
		// The scan starts only after work this loop waits for: idle() runs posted tasks and sleep
		// gives other threads time, for at most 10 s, after which next() fails on an empty set.
		long end = System.currentTimeMillis() + 10000;
		while (scanner.getScanCallbacks().isEmpty() && System.currentTimeMillis() < end) {
			idle();
			TownApp.sleep(20);
		}
		ScanCallback callback = scanner.getScanCallbacks().iterator().next();
		// Major 1, minor 3 opens nothing, so news, shown since start, stays.
		scan(callback, beacon(bluetooth, 1, 3));
		assertEquals("news", activity.getCurrentWebView().getService().getIdentifier());
		scan(callback, beacon(bluetooth, 7, 9)); // town list
		assertEquals("reports", activity.getCurrentWebView().getService().getIdentifier());
		scan(callback, beacon(bluetooth, 1, 2)); // bus list
		// Same major as the first beacon but minor 2: the minor alone decides between no match and
		// agenda.
		assertEquals("agenda", activity.getCurrentWebView().getService().getIdentifier());
	}

	/** The Wi-Fi network goes to that state, and the system tells the app. */
	private void network(HcActivity activity, NetworkInfo.DetailedState detailedState, NetworkInfo.State state) {
		// The active network is replaced by a Wi-Fi one in the given state; the broadcast makes
		// the app read it, and idle() lets its receiver run.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailedState, ConnectivityManager.TYPE_WIFI, 0, true, state));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	private NfcAdapter nfc() {
		// The package manager must report NFC before the adapter is requested; without the
		// feature, getDefaultAdapter returns null.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		return NfcAdapter.getDefaultAdapter(context);
	}

	private static void scan(ScanCallback callback, ScanResult result) {
		// Each result is delivered as an all-matches callback, then idle() lets the app act on it.
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		idle();
	}

	/** An iBeacon advertisement of the listed UUID with that major and minor. */
	private static ScanResult beacon(BluetoothAdapter bluetooth, int major, int minor) {
		UUID id = UUID.fromString("F7826DA6-4FA2-4E98-8024-BC5B71E0893E");
		ByteBuffer ad = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00)
				.put((byte) 0x02).put((byte) 0x15).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) -59);
		// ScanRecord.parseFromBytes reads the buffer as advertisement data, with major and minor
		// written as 16-bit big-endian values. The device address is fixed, RSSI is -60 and the
		// timestamp is 0.
		return new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(ad.array()), -60, 0);
	}

	/**
	 * Static counter of elapsed minutes; each fix() adds one, so elapsed times only grow.
	 */
	private static long minutes;

	/** A fix one minute after the one before (the app takes one every 10 s at most). */
	private static Location fix(double latitude, float accuracy) {
		// Longitude 6.1 and altitude 300 are fixed, which is why the expected positions contain
		// '6.1' and '300.0'.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(6.1);
		location.setAccuracy(accuracy);
		location.setAltitude(300);
		location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++minutes));
		return location;
	}
}
