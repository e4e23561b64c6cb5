/*
 * Hosts a drawer-driven app shell in which each menu service is shown in its own web view
 * fragment, cached by menu position so that switching back reuses the already loaded page.
 * onCreate records the device identity and sensor statuses in the shared CityAppConfiguration and
 * builds the layout. It then opens either the service named in a "urlScheme" intent extra or the
 * first menu service. onItemSelected is the one path that creates or reuses a fragment, resolves
 * the URL and swaps the visible fragment. Location fixes, connectivity changes, NFC tag text and
 * results from camera, QR code and other external activities are passed on to the web views, and
 * each resume after the first runs a background configuration check that can reload the shell.
 */
package lu.aldeza.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.VideoView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lu.aldeza.beacon.impl.BeaconServiceImpl;
import lu.aldeza.camera.PhotoResize;
import lu.aldeza.common.activities.AdvancedActivity;
import lu.aldeza.common.intent.CameraIntent;
import lu.aldeza.common.intent.ContactIntent;
import lu.aldeza.common.intent.EmailIntent;
import lu.aldeza.common.intent.EventIntent;
import lu.aldeza.common.intent.GpsIntent;
import lu.aldeza.common.intent.QrCodeIntent;
import lu.aldeza.common.intent.SmsIntent;
import lu.aldeza.common.intent.TelIntent;
import lu.aldeza.common.utils.IterableSparseArray;
import lu.aldeza.common.view.ButteryProgressBar;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.dev.BuildConfig;
import lu.aldeza.layout.LayoutManager;
import lu.aldeza.location.GeolocationManager;
import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.Service;
import lu.aldeza.nfc.impl.NfcServiceImpl;
import lu.aldeza.push.impl.PushServiceImpl;
import lu.aldeza.service.NfcService;
import lu.aldeza.service.push.PushService;
import lu.aldeza.tasks.CheckDeviceConfigurationTask;
import lu.aldeza.web.HcWebView;
import lu.aldeza.web.HcWebViewFragment;
import lu.syvicol.R;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements LocationListener so that location callbacks fan out to the web views through
 * onLocationChanged, which onResume and onActivityResult also call directly with the last known
 * fix.
 */
public class HcActivity extends AdvancedActivity implements LocationListener {

	private static final String TAG = "HotCityActivity";

	/**
	 * A menu item's position holds this value when it has no valid slot; displayApplication then
	 * falls back to position 0 for url-scheme launches.
	 */
	private static final int INVALID_POSITION = -1;

	/**
	 * Delay in milliseconds between each onResume and the first run of its configuration check.
	 */
	private static final int CHECK_CONFIGURATION_TIME = 2000;

	public static final String JAVASCRIPT_FUNCTION = "javascriptFunction";

	/**
	 * Fragments are keyed by menu position, not by service identifier. An entry is added the first
	 * time a position is selected and stays until reloadShell replaces the whole array, so each
	 * service keeps its page state while hidden.
	 */
	private IterableSparseArray<HcWebViewFragment> webViewFragmentsArray = new IterableSparseArray<HcWebViewFragment>();
	/**
	 * Web view of the fragment now shown, or null before the first selection and right after
	 * reloadShell; most web-view callbacks below do nothing while it is null.
	 */
	private HcWebView currentWebView;

	/**
	 * True only until the first delayed check runs, so the configuration check is skipped for the
	 * resume that follows onCreate and runs on every later resume.
	 */
	private boolean isFirstLaunch = true;

	// Get the time since January 1, 1970, midnight GMT
	private long lastOpenTime = new Date().getTime();

	public static final long THREE_HOURS = 10800000; // 3*60 min * 60 s * 1000 ms = 3 hours

	/**
	 * Non-null exactly while a receiver is registered; stopListeningConnectivity clears it so the
	 * same receiver is not unregistered twice.
	 */
	private BroadcastReceiver connectivityReceiver;

	/**
	 * Created lazily by startListeningLocation and kept for the activity's life; onPause stops it
	 * and onResume resumes it.
	 */
	public GeolocationManager geolocationManager;

	/**
	 * Key-value data from the "urlScheme" extra; its "identifier", "serviceUrl", "servicePath" and
	 * "serviceKeyValuePair" entries choose the first page in onCreate. Null when the extra was
	 * absent.
	 */
	private Map<String, String> customUrlScheme;

	private NfcService nfcService;

	private LayoutManager layoutManager;

	private ButteryProgressBar progressBar;

	/**
	 * Request code sent with the fine-location permission request, identifying its answer in the
	 * permission result callback.
	 */
	public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Update the security provider
		try {
			// Runs before the web views make any network use; if Play services is missing or needs
			// repair, the error is only logged and startup continues with the platform's default
			// provider.
			ProviderInstaller.installIfNeeded(this);
		} catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
			Log.e(TAG, "GooglePlayServicesRepairableException " + e);
		}

		// From build code, build SharedCityAppConfiguration
		CityAppConfiguration.getSharedInstance().buildConfiguration(BuildConfig.BUILD_TYPE, BuildConfig.FLAVOR, BuildConfig.VERSION_NAME);

		// Retrieve device identity
		SharedPreferences preferences = getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), MODE_PRIVATE);
		// The identifier is created once for these preferences and reused afterwards; it is an
		// upper-cased random UUID string of 36 characters with four hyphens.
		if (!preferences.contains("deviceUUID")) {
			// Generate uuid of the device and save them to preferences
			final String deviceIdentifier = UUID.randomUUID().toString().toUpperCase();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("deviceUUID", deviceIdentifier);
			// apply writes to disk in the background but updates the in-memory preferences at
			// once, so the getString below already sees the new value.
			editor.apply();
		}
		// Get uuid of the device
		CityAppConfiguration.getSharedInstance().setUuid(preferences.getString("deviceUUID", ""));

		// If we treated a intent
		final Bundle extras = getIntent().getExtras();
		// The extra must be a HashMap of strings, because it is cast to one here.
		if (extras != null && extras.containsKey("urlScheme")) {
			// Retrieve custom data from intent
			this.customUrlScheme = (HashMap<String, String>) extras.getSerializable("urlScheme");
		}

		// Initialize the main layout
		layoutManager = new LayoutManager(this);
		layoutManager.init();

		// Init ButteryProgress bar
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		// When the theme defines no action bar size, the height stays 0 and the progress bar is
		// sized with that.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		progressBar = ButteryProgressBar.getInstance(this, actionBarHeight);

		// Builds the start URL from the scheme data. A non-empty serviceUrl is used whole and any
		// key-value pair is ignored; otherwise servicePath loses one leading slash and the pair is
		// appended, with a "?" added if it is missing. Example: servicePath "/news" and pair
		// "id=4" give "news?id=4", which onItemSelected later joins to the service's base URL.
		if (customUrlScheme != null && customUrlScheme.size() > 0) {

			final String host = customUrlScheme.get("identifier");
			Log.d(TAG, "Url scheme host: " + host);

			final String serviceUrl = customUrlScheme.get("serviceUrl");
			Log.d(TAG, "Url scheme serviceUrl: " + serviceUrl);

			final String servicePath = customUrlScheme.get("servicePath");
			Log.d(TAG, "Url scheme servicePath: " + servicePath);

			final String serviceKeyValuePair = customUrlScheme.get("serviceKeyValuePair");

			StringBuilder fullUrl = new StringBuilder();
			if (serviceUrl != null && serviceUrl.length() > 0) {
				fullUrl.append(serviceUrl);
			} else if (servicePath != null && servicePath.length() > 0) {
				fullUrl.append(servicePath.startsWith("/") ? servicePath.substring(1) : servicePath);
			}
			if ((serviceUrl == null || serviceUrl.length() == 0) && serviceKeyValuePair != null && serviceKeyValuePair.length() > 0) {
				fullUrl.append(serviceKeyValuePair.startsWith("?") ? serviceKeyValuePair : "?" + serviceKeyValuePair);
			}
			// With nothing to append, null tells displayApplication to open the service at its own
			// URL rather than at an empty redirect; an empty builder with a null host still
			// reaches the else branch, passing "".
			if (fullUrl.length() == 0 && host != null) {
				displayApplication(host, null);
			} else {
				displayApplication(host, fullUrl.toString());
			}
		} else {
			// Only a fresh start opens the first service; on recreation with saved state, nothing
			// is selected here.
			if (savedInstanceState == null) {
				// Launch the first item in the menu
				onItemSelected(layoutManager.getFirstServicePosition(), null);
				layoutManager.getServicesListView().setItemChecked(0, true);
			}
		}

		// Configure PushService in the application
		configurePushService();

		// Start the device recognition on specific beacon
		configureListenerBeacon();

		// Start listening nfc information
		configureNfcService();

		// Manage location asking permission
		checkLocationPermission();

		/// Init Gps status and save it
		boolean isGpsActivate = GeolocationManager.gpsStatus(this);
		// The GPS status is stored once here; refreshGpsStatus stores it again on demand.
		CityAppConfiguration.getSharedInstance().setGpsStatus(isGpsActivate);

		// Save bluetooth status
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without a Bluetooth adapter leaves the Bluetooth status unset rather than
		// false.
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				CityAppConfiguration.getSharedInstance().setBluetoothStatus(true);
			} else {
				CityAppConfiguration.getSharedInstance().setBluetoothStatus(false);
			}
		}

	}

	/**
	 * Returns true only if fine location is already granted. Otherwise it asks for the permission,
	 * after a rationale dialog when the system says one should be shown, and returns false at once
	 * because the answer arrives asynchronously.
	 */
	public boolean checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {

				//Prompt the user once explanation has been shown
				new AlertDialog.Builder(this)
						.setTitle(R.string.alert_gps_settings_title)
						.setMessage(R.string.alert_gps_settings_message)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							// The request is made only when the user taps OK.
							public void onClick(DialogInterface dialogInterface, int i) {
								ActivityCompat.requestPermissions(HcActivity.this,
										new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
										MY_PERMISSIONS_REQUEST_LOCATION);
							}
						})
						.create()
						.show();


			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						MY_PERMISSIONS_REQUEST_LOCATION);
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Restarts location and connectivity listening, schedules the delayed configuration check and
	 * re-enables NFC foreground dispatch; super.onResume is called last.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "Resuming activity");
		// An existing manager is resumed, and the last known fix, if any, is pushed to the web
		// views at once instead of waiting for a new update.
		if (this.geolocationManager != null) {
			this.geolocationManager.resumeGeolocation();
			if (this.geolocationManager.getLastKnownLocation() != null) {
				onLocationChanged(this.geolocationManager.getLastKnownLocation());
			}
		} else {
			// or wait for user to activate gps and click in ok
			startListeningLocation();
		}
		// Unregisters any previous receiver first, so repeated resumes keep a single registration.
		startListeningConnectivity();

		// A new task is made on every resume because an AsyncTask can be executed only once.
		final CheckDeviceConfigurationTask checkDeviceConfigurationTask = new CheckDeviceConfigurationTask(this);
		new DeviceConfigurationManager(this);

		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			// Deadline in epoch milliseconds, set when the task is started; it lives in this
			// Runnable so every poll of the same check shares it.
			private long giveUpTime;

			@Override
			public void run() {
				try {
					// The first resume after creation clears the flag and skips the check
					// entirely.
					if (isFirstLaunch) {
						isFirstLaunch = false;
						return;
					}
					// Then check if a new configuration is available
					Boolean hasNewConfiguration = false;
					try {
						// The check runs in the background; this comes back every 100 ms until it ends, 4.9 seconds at most
						if (checkDeviceConfigurationTask.getStatus() == AsyncTask.Status.PENDING) {
							checkDeviceConfigurationTask.execute();
							giveUpTime = new Date().getTime() + 4900;
						}
						// Example: a task that finishes after 1.2 s is polled about twelve times
						// before reaching get; a task still running after 4.9 s stops being
						// polled.
						if (checkDeviceConfigurationTask.getStatus() != AsyncTask.Status.FINISHED && new Date().getTime() < giveUpTime) {
							h.postDelayed(this, 100);
							return;
						}
						// A zero timeout never waits. A finished task returns its result, while an
						// unfinished one throws a TimeoutException, which is logged and leaves
						// hasNewConfiguration false.
						hasNewConfiguration = checkDeviceConfigurationTask.get(0, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
						Log.e(TAG, "Error when trying to print print newConfig popup. " + e.getMessage());
					}
					if (hasNewConfiguration) {
						// if yes, poppup is shown
						displayNewConfigurationAvailablePopup();
					} else {
						// if no, reload is done when more than 3 hours have passed since the last pause
						if (new Date().getTime() - lastOpenTime > THREE_HOURS) {
							// Example: a pause 12,600,000 ms (3.5 h) before this check exceeds
							// 10,800,000 ms and reloads the shell; a pause of 2 hours does
							// nothing.
							reloadShell();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Error when trying to print print newConfig popup. " + e.getMessage());
				}
			}
		}, CHECK_CONFIGURATION_TIME);

		// Foreground dispatch is enabled on each resume, so tags read while the activity is in
		// front come back through onNewIntent.
		if (nfcService != null && nfcService.isNfcEnabled()) {
			nfcService.nfcEnableForegroundDispatch();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "Pausing activity");
		// The location and connectivity listeners are released while paused and restored in
		// onResume.
		stopListeningLocation();
		stopListeningConnectivity();

		// This pause time is what onResume's three-hour reload test measures from.
		lastOpenTime = new Date().getTime();

		// Compulsory if application contains vidéo
		if (currentWebView != null && currentWebView.getVideoChromeClient() != null && currentWebView.getVideoChromeClient().isVideoRunning()) {
			// Ends a running video through the client's completion handler, as if playback had
			// finished.
			currentWebView.getVideoChromeClient().onCompletion(null);
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "Create options menu.");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		MenuItem menuItem = menu.findItem(R.id.action_home);
		// Only the last path segment of the configured logo is used, e.g. "img/logo.png" gives
		// "logo.png", and that file is read from the app's private files.
		String fileName = FilenameUtils.getName(DeviceConfiguration.getSharedInstance().getNavigationBarLogo());
		Drawable bmp = null;
		if (fileName != null) {
			FileInputStream fis = null;
			try {
				fis = openFileInput(fileName);
				// An empty or unreadable file leaves bmp null, so the home item keeps the icon
				// from the menu resource.
				if (fis != null && fis.available() > 0) {
					bmp = BitmapDrawable.createFromStream(fis, null);
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "File not found", e);
			} catch (IOException e) {
				Log.e(TAG, "IO exception", e);
			} finally {
				// Once opened, the stream is closed on every path, including after an IO error.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.e(TAG, "IO exception", e);
					}
				}
			}
		}
		if (bmp != null) {
			menuItem.setIcon(bmp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The action bar gets the item first, e.g. for the drawer toggle; if it consumes the item,
		// nothing else runs.
		if (this.layoutManager.getActionBar().onOptionsItemSelected(item)) {
			return true;
		}

		// The home item reopens the first service, but the event still goes on to super.
		if (item.getItemId() == R.id.action_home) {

			// Start before launch the first item in the menu
			onItemSelected(layoutManager.getFirstServicePosition(), null);

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "On location changed !");
		// pass latitude and longitude to javascript
		if (location != null) {
			// Every cached fragment, hidden or shown, is checked, but only web views flagged as
			// localized receive the position.
			for (HcWebViewFragment webViewFragment : this.webViewFragmentsArray) {
				if (webViewFragment != null) {
					final HcWebView webView = webViewFragment.getWebView();
					if (webView != null && webView.isLocalized()) {
						webView.updatePosition(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getAltitude());
					}
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, "On provider disabled.");
		// Releases location updates, then makes sure a manager exists.
		stopListeningLocation();
		startListeningLocation();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, "On provider enabled.");
		startListeningLocation();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, "Status change for provider: " + provider + " | new status: " + status);
	}

	@Override
	public void onBackPressed() {

		// While any service is shown, back never reaches super: it stops a focused video or lets
		// the web view handle its own back navigation.
		if (this.currentWebView != null) {
			if (this.getCurrentFocus() instanceof VideoView) {
				((VideoView) this.getCurrentFocus()).stopPlayback();
				this.currentWebView.getVideoChromeClient().onCompletion(null);
			} else {
				this.currentWebView.handleBackAction();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A NFC text tag read while the foreground dispatch is on
		final String text = NfcServiceImpl.readTag(intent);
		if (text != null && this.currentWebView != null) {
			this.currentWebView.nfcReaderCallback(text);
		}
	}

	/**
	 * Opens the menu service whose identifier matches, passing url as the redirect. An unknown
	 * identifier does nothing, and an item at INVALID_POSITION opens position 0 only for a
	 * url-scheme launch.
	 */
	public void displayApplication(String serviceIdentifier, String url) {
		lu.aldeza.model.MenuItem menuItem = retrieveMenuItemByServiceIdentifier(serviceIdentifier);
		if (menuItem != null) {
			int menuIndex = menuItem.getPosition();
			if (menuIndex != INVALID_POSITION) {
				onItemSelected(menuIndex, url);
			} else if (serviceIdentifier != null && customUrlScheme != null) {
				onItemSelected(0, url);
			}
		}
	}

	/**
	 * Creates the manager only once, so later calls do nothing.
	 */
	public void startListeningLocation() {
		if (this.geolocationManager == null)
			this.geolocationManager = new GeolocationManager(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.i(TAG, "On activity result after request code " + requestCode);

		// Every result below needs a page to answer to, so without one no callback is made and the
		// orientation is not reset.
		if (this.currentWebView == null) {
			return;
		}

		if (QrCodeIntent.REQ_CODE.getCode() == requestCode) {
			Log.i(TAG, "QrCode result received");
			// A cancelled scan sends no callback.
			if (resultCode != RESULT_CANCELED) {
				try {
					// Each carriage return and line feed becomes the two-character text \r or \n,
					// so a multi-line code reaches the page as one line.
					String contents = intent.getStringExtra("QRCODE_RESULT")
							.replaceAll("\r", "\\\\r")
							.replaceAll("\n", "\\\\n");

					if (contents != null && !contents.isEmpty()) {
						this.currentWebView.callSuccessCallbackMethod(contents);
					} else {
						this.currentWebView.callErrorCallbackMethod("500", getResources().getString(R.string.camera_unavailable));
					}
				} catch (Exception ex) {
					Log.e(TAG, "QrCode error", ex);
					this.currentWebView.callErrorCallbackMethod("500", getResources().getString(R.string.camera_unavailable));
				}
			}
		} else if (CameraIntent.REQ_CODE_PIC_TAKE.getCode() == requestCode || CameraIntent.REQ_CODE_PIC_SELECT.getCode() == requestCode) {
			Log.i(TAG, "Camera result received");
			if (resultCode != RESULT_CANCELED) {
				this.cameraResult(requestCode, intent);
			}
		}
		else if (GpsIntent.REQ_CODE.getCode() == requestCode) {
			// Runs on return from the GPS settings screen: clears the alert flag, restarts updates
			// and pushes the last known fix.
			if (geolocationManager != null) {
				geolocationManager.setIsAlertShown(false);
				geolocationManager.startGeolocation();
				onLocationChanged(geolocationManager.getLastKnownLocation());
			}
		} else if (SmsIntent.REQ_CODE.getCode() == requestCode) {
			Log.d(TAG, "Sms request code !");
			// This popup and the four below report success whatever resultCode is; the message
			// only tells the page that the popup closed.
			this.currentWebView.callSuccessCallbackMethod("SMS Popup closed");
		}
		else if (EmailIntent.REQ_CODE.getCode() == requestCode) {
			Log.d(TAG, "Email request code !");
			this.currentWebView.callSuccessCallbackMethod("Email Popup closed");
		}
		else if (ContactIntent.REQ_CODE.getCode() == requestCode) {
			Log.d(TAG, "Contact request code !");
			this.currentWebView.callSuccessCallbackMethod("Contact Popup closed");
		}
		else if (EventIntent.REQ_CODE.getCode() == requestCode) {
			Log.d(TAG, "Event request code !");
			this.currentWebView.callSuccessCallbackMethod("Event Popup closed");
		}
		else if (TelIntent.REQ_CODE.getCode() == requestCode) {
			Log.d(TAG, "Tel request code !");
			this.currentWebView.callSuccessCallbackMethod("Tel Popup closed");
		}

		// Resets orientation if it is necessary
		this.resetOrientation();
	}

	/**
	 * Converts the picked or captured picture to Base64 through PhotoResize and hands it to the
	 * page; a null or empty result is reported as error "500" with the camera-unavailable text.
	 */
	private void cameraResult(int requestCode, Intent intent) {

		Log.d(TAG, "Camera result - requestCode = " + requestCode);

		String pictureBase64 = "";
		final PhotoResize photoResize = new PhotoResize(this);

		if (CameraIntent.REQ_CODE_PIC_SELECT.getCode() == requestCode) {
			pictureBase64 = photoResize.cameraSelectPictureToBase64(intent.getData());
		} else if (CameraIntent.REQ_CODE_PIC_TAKE.getCode() == requestCode) {
			// A capture with no extras gives a null bitmap, which is passed on to
			// cameraTakePictureToBase64 as it is.
			Bitmap bitmap = intent.getExtras() == null ? null : (Bitmap) intent.getExtras().get("data");
			pictureBase64 = photoResize.cameraTakePictureToBase64(bitmap);
		}

		if (pictureBase64 != null && !pictureBase64.isEmpty()) {
			this.currentWebView.callSuccessCallbackMethod(pictureBase64);
		} else {
			this.currentWebView.callErrorCallbackMethod("500", getResources().getString(R.string.camera_unavailable));
		}
	}

	/**
	 * Shows the service at a menu position, optionally at redirectUrl. Out-app services open in
	 * another activity; the others get a web view fragment, cached per position, which replaces
	 * the shown one and updates the title, colours and drawer selection.
	 */
	public void onItemSelected(int position, String redirectUrl) {
		Log.d(TAG, "On item selected, index: " + position);

		if (this.currentWebView != null) {
			// The outgoing page's videos are paused because its fragment is only hidden, not
			// destroyed.
			this.currentWebView.pauseVideos();

			// Compulsory if application contains vidéo
			if (this.getCurrentFocus() instanceof VideoView) {
				((VideoView) this.getCurrentFocus()).stopPlayback();
				this.currentWebView.getVideoChromeClient().onCompletion(null);
			}
		}

		Service service = new Service();
		// A position at or past the adapter's count keeps the blank Service made above, which then
		// goes through the identifier check.
		if (position < layoutManager.getMenuAdapter().getCount()) {
			service = layoutManager.getMenuAdapter().getItem(position).getService();
		}

		// Verify if there is no service here, or its identifier starts with "empty", do nothing
		if (service.getIdentifier() == null || service.getIdentifier().startsWith("empty")) {
			// Identifiers starting with "empty" are ignored like missing ones, and nothing on
			// screen changes.
			return;
		}

		// If it is an outside app url
		if (service != null && service.getUrl().startsWith("out-app:")) {

			// Every "out-app:" occurrence is removed, e.g. "out-app:tel:123" becomes "tel:123",
			// and the system chooses the app that views it.
			final String url = service.getUrl().replaceAll("out-app:", "");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} else {
			HcWebViewFragment hcWebViewFragment;

			HcWebView webView;
			// The first selection of a position builds a new web view and fragment; later
			// selections reuse the cached pair and its loaded page.
			if (this.webViewFragmentsArray == null || this.webViewFragmentsArray.indexOfKey(position) < 0) {
				webView = new HcWebView(this, service);
				hcWebViewFragment = new HcWebViewFragment();
			} else {
				hcWebViewFragment = this.webViewFragmentsArray.get(position);
				webView = hcWebViewFragment.getWebView();
			}

			// Make the web view visible and bring it to front
			webView.setVisibility(View.VISIBLE);
			webView.bringToFront();

			// If redirect is a js action or an absolute path url for load else relative path
			if (redirectUrl != null && !redirectUrl.startsWith("javascript:") && !redirectUrl.startsWith("http") && !redirectUrl.startsWith("https://")) {
				String url = service.getUrl();
				redirectUrl = (url.endsWith("/") ? url : url + "/") + redirectUrl;
				Log.d(TAG, "RedirectUrl: " + redirectUrl);
			}

			// A web view that has not loaded yet first loads the service URL and goes to the
			// redirect after that load; one that has already loaded goes straight to the redirect.
			if (webView.getUrl() == null) {
				if (redirectUrl != null) {
					webView.setUrlToRedirectAfterLoad(redirectUrl);
				}
				webView.loadUrl(service.getUrl());
			} else {
				webView.loadUrl(redirectUrl);
			}

			hcWebViewFragment.init(webView);

			// The outgoing fragment's tag is read before currentWebView is replaced, so
			// showFragment can hide that fragment.
			String currentWebViewFragmentTag = null;
			if (this.currentWebView != null) {
				currentWebViewFragmentTag = this.currentWebView.getService().getIdentifier();
			}
			final String webViewFragmentTag = service.getIdentifier();
			showFragment(R.id.webLayout, webViewFragmentTag, currentWebViewFragmentTag, hcWebViewFragment, true);

			this.currentWebView = webView;
			// Caching happens after showFragment; putting an existing position again just stores
			// the same fragment.
			this.webViewFragmentsArray.put(position, hcWebViewFragment);

			layoutManager.updateTitleBar(service.getName(), service.getHeaderTitleImage());
			layoutManager.updateLayoutColors(service.getHeaderBackgroundColor(), "#ffffff");

			// Mark the item as selected
			layoutManager.getServicesListView().setItemChecked(position, true);

			// Close the drawer
			layoutManager.getDrawerLayout().closeDrawer(layoutManager.getServicesListView());
		}
	}

	/**
	 * Hides the fragment tagged fragmentCurrentTag, then shows fragmentToShow if it is already
	 * added or adds it under fragmentTag. All of this happens in one transaction, recorded on the
	 * back stack when requested.
	 */
	private void showFragment(int layoutId, String fragmentTag, String fragmentCurrentTag,
							  Fragment fragmentToShow, boolean addToBackStack) {

		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		if (fragmentCurrentTag != null) {
			Fragment currentWebViewFragment = manager.findFragmentByTag(fragmentCurrentTag);
			if (currentWebViewFragment != null) {
				transaction.hide(currentWebViewFragment);
			}
		}

		// Showing rather than re-adding keeps an added fragment's web view and page.
		if (fragmentToShow != null && fragmentToShow.isAdded()) {
			transaction.show(fragmentToShow);
		} else if (!fragmentToShow.isAdded()) {
			transaction.add(layoutId, fragmentToShow, fragmentTag);
		}

		if (addToBackStack && fragmentTag != null) {
			transaction.addToBackStack(fragmentTag);
		}

		// commit is asynchronous; the change is applied on a later pass of the main thread.
		transaction.commit();
	}

	private void stopListeningLocation() {
		if (this.geolocationManager != null) {
			this.geolocationManager.stopGeolocation();
		}
	}

	/**
	 * Registers a receiver for connectivity changes that sets every cached web view online or
	 * offline; online means there is an active network that reports itself connected.
	 */
	private void startListeningConnectivity() {
		try {
			stopListeningConnectivity();
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			this.connectivityReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					boolean isOnline = (connectivityManager != null &&
							connectivityManager.getActiveNetworkInfo() != null &&
							connectivityManager.getActiveNetworkInfo().isConnected());

					if (isOnline) {
						Log.i(TAG, "Changing connectivity to online");
					} else {
						Log.i(TAG, "Changing connectivity to offline");
					}

					for (HcWebViewFragment webViewFragment : webViewFragmentsArray) {

						if (webViewFragment != null) {
							final HcWebView webView = webViewFragment.getWebView();
							Log.d(TAG, "Update connectivity " + webViewFragment.getWebView().getService().getIdentifier() + " isOnline " + isOnline);
							webView.setOnline(isOnline);
						}
					}
				}
			};
			// Registration errors are logged, and the app then gets no connectivity updates until
			// the next resume.
			this.registerReceiver(this.connectivityReceiver, intentFilter);
		} catch (Exception e) {
			Log.e(TAG, "Error on startListeningConnectivity: " + e);
		}
	}

	private void stopListeningConnectivity() {
		if (this.connectivityReceiver != null) {
			this.unregisterReceiver(this.connectivityReceiver);
			this.connectivityReceiver = null;
		}
	}

	/**
	 * Scans all adapter items and returns the last one whose identifier equals the argument, or
	 * null if none matches; a null identifier matches nothing.
	 */
	public lu.aldeza.model.MenuItem retrieveMenuItemByServiceIdentifier(String identifier) {
		lu.aldeza.model.MenuItem menuItem = null;
		for (int idx = 0; idx < layoutManager.getMenuAdapter().getCount(); idx++) {
			if (layoutManager.getMenuAdapter().getItem(idx).getIdentifier().equals(identifier)) {
				menuItem = layoutManager.getMenuAdapter().getItem(idx);
			}
		}
		return menuItem;
	}

	/**
	 * The dialog cannot be dismissed by back or by outside taps; OK is its only way out and always
	 * reloads.
	 */
	private void displayNewConfigurationAvailablePopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(DeviceConfiguration.getSharedInstance().getUpdateMessage());
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getText(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				reloadShell();
			}
		});
		builder.show();
	}

	/**
	 * Rebuilds the menu and restarts with the first service. All back-stack entries are popped,
	 * and the fragment cache and current web view are cleared before onItemSelected, so it neither
	 * pauses nor hides a view from the old layout and builds fresh web views.
	 */
	private void reloadShell() {
		Log.d(TAG, "Reload shell");
		layoutManager.refreshLayout();
		// The old services' fragments go, with their web views
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		webViewFragmentsArray = new IterableSparseArray<HcWebViewFragment>();
		currentWebView = null;
		onItemSelected(layoutManager.getFirstServicePosition(), null);
	}

	@SuppressWarnings("unused")
	private void transparentConfigurationUpdate() {
		Service currentService = null;
		// cycle through menu items
		for (int idxMenuItem = 0; idxMenuItem < layoutManager.getMenuAdapter().getCount(); idxMenuItem++) {
			lu.aldeza.model.MenuItem item = layoutManager.getMenuAdapter().getItem(idxMenuItem);
			Log.d(TAG, "Menu item title : " + item.getTitle());
			if (item.isCategory()) {
				for (Category category : DeviceConfiguration.getSharedInstance().getCategories()) {
					// Search for services in configuration
					if (category.getIdentifier().equals(item.getIdentifier()) && !category.getName().equals(item.getTitle())) {
						item.setTitle(category.getName());
						// Stops at the first category with the same identifier and a different
						// name.
						break;
					}
				}
			} else {
				// Only the first service of the first category is compared
				Iterator<Category> categoryIterator = DeviceConfiguration.getSharedInstance().getCategories().iterator();
				if (categoryIterator.hasNext()) {
					Iterator<Service> serviceIterator = categoryIterator.next().getServices().iterator();
					if (serviceIterator.hasNext()) {
						Service service = serviceIterator.next();
						if (service.getIdentifier().equals(item.getIdentifier()) && !service.getName().equals(item.getTitle())) {
							item.setTitle(service.getName());
							currentService = service;
						}
						if (service.getIdentifier().equals(item.getIdentifier()) && !service.getIconUrl().equals(item.getIconUrl())) {
							item.setIconUrl(service.getIconUrl());
							currentService = service;
						}
						if (service.getIdentifier().equals(item.getIdentifier()) &&
								service.getHeaderTitleImage() != null &&
								!service.getHeaderTitleImage().equals(item.getService().getHeaderTitleImage())) {
							currentService = service;
						}
						if (service.getIdentifier().equals(item.getIdentifier()) &&
								!service.getUrl().equals(item.getService().getUrl())) {
							currentService = service;
						}
					}
				}
			}
		}
		// The current page is reloaded only when the new service URL differs from the one it
		// shows.
		if (this.currentWebView != null && currentService != null) {
			//change the name of the currentservice title bar
			layoutManager.updateTitleBar(currentService.getName(), currentService.getHeaderTitleImage());
			//reload the current webview
			if (!currentService.getUrl().equals(currentWebView.getUrl())) {
				this.currentWebView.loadUrl(currentService.getUrl());
			}
		}
		// The adapter is notified even when nothing changed, so the list redraws with any titles
		// and icons set above.
		layoutManager.getMenuAdapter().notifyDataSetChanged();
	}

	/**
	 * Configures push notifications and records in the shared configuration whether they are
	 * enabled.
	 */
	private void configurePushService() {
		Log.d(TAG, "Configure push notifications");
		PushService pushService = new PushServiceImpl(this);
		pushService.configurePushNotifications();
		boolean isPushActivate = pushService.isPushEnabled();
		Log.d(TAG, "Push status: " + isPushActivate);
		CityAppConfiguration.getSharedInstance().setPushStatus(isPushActivate);
	}

	/**
	 * Starts beacon detection with this activity; the beacon service object is not kept in a
	 * field.
	 */
	private void configureListenerBeacon() {
		Log.d(TAG, "Configure beacon listener");
		new BeaconServiceImpl(this, this).configureBeaconListener();
	}

	/**
	 * Enables the NFC reader, keeps the service for onResume's foreground dispatch and for
	 * getNfcService, and records its status.
	 */
	private void configureNfcService() {
		Log.d(TAG, "Configure NFC reader");
		this.nfcService = new NfcServiceImpl(this);
		this.nfcService.enableNfcReader();
		final boolean isNfcActivate = this.nfcService.isNfcEnabled();
		Log.d(TAG, "Nfc status: " + isNfcActivate);
		CityAppConfiguration.getSharedInstance().setNfcStatus(isNfcActivate);
	}

	/**
	 * Re-reads the GPS state and stores it, the same step onCreate runs once.
	 */
	public void refreshGpsStatus() {
		boolean isGpsActivate = GeolocationManager.gpsStatus(this);
		CityAppConfiguration.getSharedInstance().setGpsStatus(isGpsActivate);
	}

	public NfcService getNfcService() {
		return nfcService;
	}

	public HcWebView getCurrentWebView() {
		return currentWebView;
	}

	public ButteryProgressBar getProgressBar() {
		return progressBar;
	}
}
