/*
 * Fetches a per-device JSON configuration over HTTP, caches it in the app's SharedPreferences
 * under "deviceConfiguration", parses it into the shared DeviceConfiguration singleton and saves
 * the images it references as private app files. checkDeviceConfiguration is the entry point: it
 * compares the "updateMessageUpdatedAt" stamp of the first "versions" entry in the cached and the
 * freshly downloaded JSON and reloads when the new one is newer. loadDeviceConfiguration downloads
 * only when the cache is empty, which clear() or a language change forces.
 * requestDeviceConfigurationFromMidApp builds its query from a persisted device UUID, screen
 * metrics and hardware features, and falls back to a bundled asset when there is neither a cache
 * nor a download. loadImage reads back what downloadImage wrote.
 */
package lu.aldeza.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import lu.aldeza.dev.BuildConfig;
import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.Service;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigurationManager
{
    private static final String TAG = "DeviceConfigManager";

    /**
     * Supplies preferences, file storage, assets, window metrics and the package manager for every
     * method, so it must stay usable for the manager's lifetime.
     */
    private Activity activity;

    public DeviceConfigurationManager(Activity context)
    {
        try {
            // Google Play services updates the security provider before any HTTPS request is made;
            // a missing or repairable Play services is only logged and construction still
            // completes.
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "GooglePlayServicesRepairableException " + e);
        }

        activity = context;
    }

    public void clear()
    {
        SharedPreferences settings = activity.getSharedPreferences(buildAppPreference(), 0);
        SharedPreferences.Editor editor = settings.edit();
        // Only the cached configuration is removed; "language" and "deviceUUID" stay, so the next
        // load downloads again under the same device identity.
        editor.remove("deviceConfiguration");

        // commit() writes synchronously, so a read right after clear() already sees the key gone,
        // which loadDeviceConfiguration relies on.
        editor.commit();
    }

    public void loadDeviceConfiguration()
    {
        SharedPreferences settings = activity.getSharedPreferences(buildAppPreference(), 0);

        String currentLang = Locale.getDefault().getLanguage().toLowerCase();
        String lastLang = settings.getString("language", null);

        // A first run with no stored language counts as a change, so any cache is dropped and the
        // current lowercase language code is recorded before the cache is read.
        if ((lastLang == null) || (!currentLang.equals(lastLang)))
        {
            Log.i(TAG, "Language has changed or has never been set, clearing device configuration");
            clear();

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("language", currentLang);
            editor.commit();
        }

        String confUpdated = "";
        String json = settings.getString("deviceConfiguration", null);
        if ((json == null) || (json == ""))
        {
            Log.i(TAG, "No device configuration stored, downloading a new one");
            json = requestDeviceConfigurationFromMidApp();

            // A response without "identifier" is not cached, so the next call downloads again;
            // confUpdated stays empty and no images are fetched.
            if (json != null && json.contains("identifier"))
            {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("deviceConfiguration", json);
                editor.commit();

                confUpdated = json;
            }
        }

        // Applies to cached and freshly downloaded JSON alike; JSON lacking "identifier" is never
        // parsed, and a parse error is only logged, leaving the singleton as it was.
        if (json != null && json != "" && json.contains("identifier"))
        {
            Log.i(TAG, "JSON to load for device configuration: " + json);
            try
            {
                DeviceConfiguration.getSharedInstance().parse(json);
            }
            catch (JSONException err)
            {
                Log.e(TAG, "Error when trying to load DeviceConfiguration: " + err.getMessage());
            }
        }

        // Images are fetched only right after a new configuration was stored, not when loading
        // from the cache; the logo and every service icon are always attempted, the header image
        // only when set and non-empty.
        if (confUpdated != null && confUpdated != "")
        {
            DeviceConfiguration apptiCityDeviceConfiguration = DeviceConfiguration.getSharedInstance();
            downloadImage(apptiCityDeviceConfiguration.getNavigationBarLogo());
            for (Category category : apptiCityDeviceConfiguration.getCategories()) {
                for (Service service : category.getServices()) {
                    downloadImage(service.getIconUrl());
                    if (service.getHeaderTitleImage() != null && service.getHeaderTitleImage() != ""){
                        downloadImage(service.getHeaderTitleImage());
                    }
                }
            }
        }
    }

    public boolean checkDeviceConfiguration()
    {
        // Runs on every check, before any network work, whenever the build flag is set.
        if (BuildConfig.UseLocalNotificationGarbages) {
            new GarbagesConfiguration(activity).renewLocalNotification();
        }

        boolean hasChange = false;

        SharedPreferences settings = activity.getSharedPreferences(buildAppPreference(), 0);
        // A missing cache skips the version comparison and goes straight to a full load in the
        // else branch below.
        String currentJson = settings.getString("deviceConfiguration", null);
        if (currentJson != null)
        {
            String json = requestDeviceConfigurationFromMidApp();
            if (json != null)
            {
                try
                {
                    JSONObject currentObj = new JSONObject(currentJson);
                    JSONObject newObj = new JSONObject(json);

                    JSONObject currentVersion = getVersion(currentObj);
                    JSONObject newVersion = getVersion(newObj);

                    // Defaults of 1 for the new stamp and 0 for the current one mean that when
                    // neither side has "updateMessageUpdatedAt", 1 > 0 marks a change and forces a
                    // reload; a cached stamp of 500 against a new JSON without one gives 1 > 500,
                    // so no change.
                    long newDate = 1;
                    if (newVersion.has("updateMessageUpdatedAt"))
                    {
                        newDate = newVersion.getLong("updateMessageUpdatedAt");
                    }

                    long currentDate = 0;
                    if (currentVersion.has("updateMessageUpdatedAt"))
                    {
                        currentDate = currentVersion.getLong("updateMessageUpdatedAt");
                    }

                    if (newDate > currentDate)
                    {
                        Log.d(TAG, "Device configuration change : " + currentDate + " < " + newDate);
                        hasChange = true;
                    }

                    Log.d(TAG, "Has new device configuration with reload : " + hasChange);

                    DeviceConfiguration apptiCityDeviceConfiguration = DeviceConfiguration.getSharedInstance();
                    // Also reloads when the singleton has no categories yet, even with an
                    // unchanged stamp, so it gets filled from a fresh download.
                    if (hasChange || apptiCityDeviceConfiguration.getCategories() == null)
                    {
                        clear();
                        loadDeviceConfiguration();
                        // A failed second download leaves the stored configuration as it was
                        if (settings.getString("deviceConfiguration", null) == null)
                        {
                            settings.edit().putString("deviceConfiguration", currentJson).commit();
                            loadDeviceConfiguration();
                        }
                    }
                }
                catch (JSONException err)
                {
                    Log.e(TAG, "Error when trying to check configuration " + err.getMessage());
                }
            }
            else
            {
                // The download failed but a cache exists, so the cached JSON is parsed and the
                // method returns false.
                loadDeviceConfiguration();
            }
        }
        else
        {
            // With no cache, the load downloads or falls back to the bundled asset; the result is
            // true only if that produced a stored configuration.
            clear();
            loadDeviceConfiguration();
            if (settings.getString("deviceConfiguration", null) != null)
            {
                hasChange = true;
            }
        }

        return hasChange;
    }

    /**
     * Returns the first element of "versions", or an empty object when the key is missing or the
     * array is empty, so callers' has() checks fall back to their defaults.
     */
    private JSONObject getVersion(JSONObject obj) throws JSONException {
        JSONObject version = new JSONObject();

        if (obj.has("versions")) {
            JSONArray versions = obj.getJSONArray("versions");
            if (versions.length() > 0) {
                version = (JSONObject) versions.get(0);
            }
        }
        return version;
    }

    /**
     * Expects a name as saved by downloadImage, the last path segment of the image URL; returns
     * null when the file is missing, empty or unreadable, and the stream is closed in every case.
     */
    public Drawable loadImage(String fileName)
    {
        Drawable content = null;

        Log.d(TAG, "Filename " + fileName);

        FileInputStream fis = null;
        try
        {
            fis = activity.openFileInput(fileName);

            if (fis != null && fis.available() > 0)
            {
                content = BitmapDrawable.createFromStream(fis, null);
            }
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "File not found exception " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(TAG, "IO Exception " + e.getMessage());
        }
        finally
        {
            if (fis != null)
            {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "IO Exception " + e.getMessage());
                }
            }
        }

        return content;
    }

    public String requestDeviceConfigurationFromMidApp()
    {
        String url =buildMidAppURL();
        String json = null;

        try
        {
            // Any IOException, including the one getInputStream throws for an HTTP error status,
            // skips to the catch and makes the result null.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");  //OPTIONAL - Default is GET
            urlConnection.setRequestProperty("Accept","application/json");  //OPTIONAL - Sets the accept response data format from server
            urlConnection.setRequestProperty("Content-Type","application/json");
            InputStream inputStream = urlConnection.getInputStream();
            InputStreamReader isw = new InputStreamReader(inputStream,"utf-8");
            BufferedReader in = new BufferedReader(isw);
            String inputLine = "";
            json = new String();
            while ((inputLine = in.readLine()) != null)
            {
                // Lines are joined with their line breaks dropped.
                json = json + inputLine;
            }
            in.close();
            urlConnection.disconnect();

            Log.d(TAG, "Json : " + json);
        }
        catch (IOException e)
        {
            json = null;
            Log.e(TAG, "Error when trying to retrieve configuration file", e);
        }

        SharedPreferences settings = activity.getSharedPreferences(buildAppPreference(), 0);
        String currentJson = settings.getString("deviceConfiguration", null);

        // The bundled asset is used only when there is no cached configuration and the download
        // gave nothing; with a cache, null is returned so callers keep the cached copy.
        if ((currentJson == null || currentJson.isEmpty()) && (json == null || "".equals(json)))
        {
            // Fall back to the configuration bundled in the assets
            // Asset name built from the scheme, for example
            // "syvicol-DeviceConfiguration.json". If it cannot be read, json stays null or
            // empty.
            try (InputStream inputStream = activity.getAssets().open(retrieveShellScheme() + "-DeviceConfiguration.json"))
            {
                json = IOUtils.toString(inputStream);
            }
            catch (Exception err)
            {
                Log.e(TAG, "Error when trying to load DeviceConfiguration: " + err.getMessage());
            }
        }

        return json;
    }

    private String buildMidAppURL()
    {
        String deviceUUID = "";

        SharedPreferences settings = activity.getSharedPreferences(buildAppPreference(), 0);
        // The UUID is generated once, uppercased and persisted with apply(), so every later
        // request reuses the same value.
        if (settings.contains("deviceUUID"))
        {
            deviceUUID = settings.getString("deviceUUID", "");
        }
        else
        {
            deviceUUID = UUID.randomUUID().toString().toUpperCase();

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("deviceUUID", deviceUUID);
            editor.apply();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The scheme placeholder in the base URL is replaced with the lowercase flavor before the
        // query parameters are appended.
        final String servicesUrl = "https://api.service-host.example/app/api/configurations?configuration=${flavor}".replace("${flavor}", retrieveShellScheme());
        Log.d(TAG, "Device configuration url: " + servicesUrl);
        StringBuilder url = new StringBuilder(servicesUrl);

        String version = Build.VERSION.RELEASE;

        url.append("&version=").append(BuildConfig.versionMidappApi);
        url.append("&device=android_" + version);
        // Screen density, width and height in pixels come from the default display's metrics and
        // are sent to the server.
        url.append("&density=").append(metrics.densityDpi);
        url.append("&width=").append(metrics.widthPixels);
        url.append("&height=").append(metrics.heightPixels);
        url.append("&uuid=").append(deviceUUID);
        // Three functionalities are always sent, then gps, qrcode and sms are added per hardware
        // feature; a device with location and camera but no GSM sends
        // "mail,addcontact,addevent,gps,qrcode".
        url.append("&functionalities=mail,addcontact,addevent");

        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION))
            url.append(",gps");
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            url.append(",qrcode");
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM))
            url.append(",sms");

        url.append("&language=").append(Locale.getDefault().getLanguage().toLowerCase());

        Log.d(TAG, "Final MidApp URL : " + url.toString());

        return url.toString();
    }

    private void downloadImage(String url)
    {
        // The file is named by the last path segment of the URL, so two URLs ending in the same
        // name overwrite each other's file.
        final String fileName = FilenameUtils.getName(url);

        Log.d(TAG, "Filename " + fileName);

        InputStream input = null;
        URL urlResource = null;
        try
        {
            urlResource = new URL(url);
        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, "Malformed URL Exception: " + e.getMessage());
        }

        try
        {
            // A malformed URL leaves urlResource null and nothing is downloaded.
            if (urlResource != null)
            {
                HttpURLConnection connection = (HttpURLConnection)urlResource.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                // Data that does not decode as a bitmap writes no file.
                if (bitmap != null)
                {
                    // fos is closed also when write throws.
                    try (FileOutputStream fos = activity.openFileOutput(fileName, Context.MODE_PRIVATE))
                    {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The image is always re-encoded as PNG at quality 100, whatever its
                        // source format or file extension.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        fos.write(byteArray);
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Cannot write file " + e.getMessage());
                    }
                }
            }
        }
        catch (IOException error)
        {
            Log.e(TAG, "IO Exception " + error.getMessage());
        }
        finally
        {
            try
            {
                if (input != null)
                {
                    input.close();
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Exception " + e);
            }
        }
    }

    public static String buildAppPreference()
    {
        // Shared by every method here, so changing the result orphans the cached configuration,
        // language and UUID; flavor "abc" with build type "release" gives
        // "ABCPreferences_RELEASE".
        return BuildConfig.FLAVOR.toUpperCase() + "Preferences_" + BuildConfig.BUILD_TYPE.toUpperCase();
    }
    
    public static String retrieveShellScheme()
    {
        // Used for both the server's configuration parameter and the bundled asset name.
        return BuildConfig.FLAVOR.toLowerCase();
    }

    public static String buildDeviceConfigurationFileName()
    {
        // Joins flavor and build type as they are, without separator or case change; "abc" and
        // "release" give "DeviceConfigurationabcrelease.json".
        return "DeviceConfiguration" + BuildConfig.FLAVOR + BuildConfig.BUILD_TYPE + ".json";
    }
}
