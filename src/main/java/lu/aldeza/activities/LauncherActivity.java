package lu.aldeza.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import lu.aldeza.tasks.LoadDeviceConfigurationTask;

/**
 * Start of the app: loads the device configuration, then LoadDeviceConfigurationTask opens
 * HcActivity. A syvicol://identifier/path?query link is handed on as the urlScheme map that
 * HcActivity reads.
 */
public class LauncherActivity extends Activity {

	private static final String TAG = "LauncherActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HashMap<String, String> urlScheme = null;
		Uri data = getIntent().getData();
		// A link without a host, such as a bare scheme, leaves urlScheme null, and that null is
		// what LoadDeviceConfigurationTask receives.
		if (data != null && data.getHost() != null && !data.getHost().isEmpty()) {
			Log.d(TAG, "Url scheme: " + data);
			urlScheme = new HashMap<String, String>();
			urlScheme.put("identifier", data.getHost());
			// Path and query stay percent-encoded. The query is null when the link has none.
			urlScheme.put("servicePath", data.getEncodedPath());
			urlScheme.put("serviceKeyValuePair", data.getEncodedQuery());
		}

		new LoadDeviceConfigurationTask(this, urlScheme).execute();
	}
}
