package lu.aldeza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.android.okhttp.HttpsHandler;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.activities.LauncherActivity;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.web.HcWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start under Robolectric: launches LauncherActivity (with a syvicol:// link or
 * none), waits for LoadDeviceConfigurationTask to start HcActivity, and brings that one up.
 */
public final class TownApp {

	/** The town stand-in's folder (serve.sh); its hosts file decides whether the servers answer. */
	public static final Path TOWN = Paths.get(System.getProperty("town.dir", "target/town"));

	static {
		// Android's own https handler (its OkHttp, which knows PATCH; the JVM's refuses it), once per JVM
		try {
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
		} catch (Error alreadySet) {
			// by an earlier sandbox of this JVM
		}
	}

	private TownApp() {
	}

	public static ActivityController<HcActivity> start(String link) {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
		// A null link gives a plain launch, with no action or data.
		if (link != null) {
			launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
		}
		Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		// Robolectric only records the intent that LauncherActivity starts, so HcActivity is built
		// from it here by hand.
		Intent started = waitForStartedActivity();
		return Robolectric.buildActivity(HcActivity.class, started).setup();
	}

	/** Runs the main looper until the app starts another activity, within 20 s. */
	public static Intent waitForStartedActivity() {
		// Polls every 20 ms. Each round idles the main looper so that background results posted to
		// it get delivered. Fails after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			sleep(20);
		}
		throw new AssertionError("No activity started");
	}

	/** The page of a web view has loaded, as the WebView engine reports it to the app's client. */
	public static void pageLoaded(HcWebView webView) {
		// The URL passed to the client is the last non-javascript one recorded, or null if no page
		// was loaded.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, RecordingWebView.of(webView).page());
		idle();
	}

	private static String hosts;

	/** Makes the town's servers answer (or not) by their names in the hosts file of the test JVM. */
	public static void townAnswers(boolean answers) throws IOException {
		Path file = TOWN.resolve("hosts");
		// The first hosts text is read once per JVM, before any blanking, so answers=true always
		// puts it back. A missing file counts as empty, and writeString then creates it.
		if (hosts == null) {
			hosts = Files.exists(file) ? Files.readString(file) : "";
		}
		Files.writeString(file, answers ? hosts : "");
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The JavaScript run in the page of that web view, in order, as one text. */
	public static String scripts(HcWebView webView) {
		return RecordingWebView.of(webView).scripts();
	}

	/** The app's preferences, where its jobs keep what they store. */
	public static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
