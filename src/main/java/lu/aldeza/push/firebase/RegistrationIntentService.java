/*
 * Registers the device's Firebase token with a push backend and remembers what was sent.
 * onHandleIntent fetches the token and compares it with the one stored in preferences. It POSTs a
 * new device when none is stored, PATCHes when the token differs, and does nothing when it is
 * equal. sendRegistrationToServer builds the URL from the push environment matching the build type
 * and flavor, and returns true only for a non-empty 200 (PATCH) or 201 (POST) response; a PATCH
 * answered with 404 falls back to POST. On success the token and a sent flag are saved in the
 * preference file named by buildAppPreference.
 */
package lu.aldeza.push.firebase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.aldeza.common.utils.NetUtils;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.configuration.EnvironmentPush;
import lu.aldeza.push.BuildConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentSrv";
    /**
     * Preference key of a boolean that is set true after a successful send and false when the
     * listener hits an exception.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Preference key of the last token accepted by the server or treated as blacklisted. Whether
     * this key is present decides between POST and PATCH.
     */
    public static final String PROPERTY_REG_ID = "registrationId";
    public static final String GOOGLE = "google";
    public static final String POST_METHOD = "POST";
    public static final String PATCH_METHOD = "PATCH";

    public RegistrationIntentService() {
        // The name is given to the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The listener runs on the thread that completes the task, not on the main thread: this
        // worker thread when the token is at hand.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(Runnable::run, new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure nothing is sent or stored, so registration waits for the next
                        // time this service runs.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String newToken = task.getResult().getToken();

                        Log.e("newToken", newToken);

                        SharedPreferences sharedPreferences = RegistrationIntentService.this.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);

                        boolean sentToken = false;
                        try {

                            // The lock is the static String constant, so the compare-and-send
                            // steps of overlapping completions in one process run one at a time.
                            synchronized (TAG) {
                                Log.i(TAG, "GCM Registration Token: " + newToken);
                                // Send the token back to your app server, and persist it locally.
                                if (newToken != null && newToken.toUpperCase().contains("BLACKLISTED")) {
                                    // A token containing "BLACKLISTED" in any letter case counts
                                    // as sent without any request, so it is stored below as the
                                    // current token.
                                    sentToken = true;
                                } else if (!sharedPreferences.contains(PROPERTY_REG_ID)) {
                                    sentToken = sendRegistrationToServer(newToken, POST_METHOD);
                                } else if (!sharedPreferences.getString(PROPERTY_REG_ID, "").equals(newToken)) {
                                    sentToken = sendRegistrationToServer(newToken, PATCH_METHOD);
                                }
                            }

                            if (sentToken) {
                                // These are two separate editor commits, each applied
                                // asynchronously.
                                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                                sharedPreferences.edit().putString(PROPERTY_REG_ID, newToken).apply();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Failed to complete token refresh", e);
                            // sendRegistrationToServer catches its own exceptions and returns
                            // false, which leaves the flag untouched. This branch clears it only
                            // for failures raised in the listener itself.
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                        }
                    }
                });

    }


    /**
     * Persist registration to third-party servers.
     *
     * @param newToken     The new newToken.
     * @param requestType is the request is a POST or PATCH
     */
    private boolean sendRegistrationToServer(String newToken, String requestType) {

        Log.d(TAG, "Register device for PushNotifications");

        String appFlavor = CityAppConfiguration.getSharedInstance().getFlavor();
        String appBuildType = CityAppConfiguration.getSharedInstance().getBuildType();

        SharedPreferences sharedPreferences = getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);
        // The UUID is upper-cased, and "UNKNOWN" is used when the key is absent. POST sends it in
        // the body and PATCH appends it to the URL, so it is what ties the two requests to one
        // device.
        String deviceUUID = sharedPreferences.getString("deviceUUID", "unknown").toUpperCase();
        boolean bOK = false;

        // Relaxes the calling thread's StrictMode policy so network I/O on it is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        try {

            // Prepare the Parameter Bundle
            JSONObject json = new JSONObject();

            // When no environment matches, the URL is "". new URL("") then throws
            // MalformedURLException, which is caught below, so the method returns false.
            String strUrl = buildUrlForNotification(appBuildType);
            // A null flavor makes replace throw a NullPointerException, which the final catch
            // turns into a false result.
            strUrl = strUrl.replace("{mobileApplication}", appFlavor);

            if (PATCH_METHOD.equals(requestType)) {
                // PATCH addresses the existing device resource: the base URL plus "/" plus the
                // upper-cased UUID.
                strUrl = strUrl + "/" + deviceUUID;
            }

            // Send and Receive the Data via HTTP(S)
            URL myURL = new URL(strUrl);
            HttpURLConnection myURLConnection = (HttpURLConnection) myURL.openConnection();
            myURLConnection.setRequestMethod(requestType);

            myURLConnection.setRequestProperty("Accept", "application/json");
            myURLConnection.setRequestProperty("Content-Type", "application/json");

            myURLConnection.setUseCaches(false);

            myURLConnection.setDoInput(true);
            myURLConnection.setDoOutput(true);

            // register device
            Log.d(TAG, "DeviceToken: " + newToken);
            // deviceToken is the only field a PATCH body carries; all other fields are added for
            // POST only.
            json.put("deviceToken", newToken);

            if (POST_METHOD.equals(requestType)) {
                // push it all together
                Log.d(TAG, "DeviceUuid: " + deviceUUID);
                json.put("deviceUuid", deviceUUID);

                Log.d(TAG, "Type: " + GOOGLE);
                json.put("type", GOOGLE);

                Log.d(TAG, "DeviceInformation :" + android.os.Build.MANUFACTURER);
                json.put("deviceInformation", android.os.Build.MANUFACTURER);

                Log.d(TAG, "Device model :" + android.os.Build.MODEL);
                json.put("deviceModel", android.os.Build.MODEL);

                Log.d(TAG, "DeviceName: " + NetUtils.getHostName("unknown"));
                json.put("deviceName", NetUtils.getHostName("unknown"));

                Log.d(TAG, "SystemVersion: " + Build.VERSION.RELEASE);
                json.put("systemVersion", Build.VERSION.RELEASE);

                if (BuildConfig.pushSubscriptions != null && !BuildConfig.pushSubscriptions.isEmpty()) {

                    Log.d(TAG, "Subscriptions: " + BuildConfig.pushSubscriptions);

                    List<Map> maps = new ArrayList<>();
                    for (int x = 0; x < BuildConfig.pushSubscriptions.size(); x++) {

                        if (BuildConfig.pushSubscriptions.get(x) != null && !BuildConfig.pushSubscriptions.get(x).isEmpty()) {
                            Map map = new HashMap();
                            map.put("identifier", BuildConfig.pushSubscriptions.get(x));
                            maps.add(map);
                            // The array is rebuilt from every entry kept so far and put again on
                            // each pass, so the last put holds them all. For ["a", "", "b"] it
                            // ends as [{identifier:a},{identifier:b}]. If every entry is null or
                            // empty, no "subscriptions" key is written.
                            JSONArray jsonArray = new JSONArray(maps);
                            json.put("subscriptions", jsonArray);
                        }
                    }

                }

            }

            Log.e(TAG, "params.toString() " + json.toString());
            // If the serialized body contains "Ljava.lang" anywhere, the "subscriptions" key is
            // dropped and the other fields are still sent.
            if (json.toString().contains("Ljava.lang")) {
                json.remove("subscriptions");
            }

            // try-with-resources closes the writer and stream before the response is read.
            try (OutputStream outputStream = myURLConnection.getOutputStream();
                 OutputStreamWriter out = new OutputStreamWriter(outputStream, "UTF-8")) {
                out.write(json.toString());
                out.flush();
            }

            // The first getResponseCode call sends the request and waits for the reply. Later
            // calls return the same cached code.
            Log.d(TAG, "myURLConnection.getResponseCode(): " + myURLConnection.getResponseCode());
            Log.d(TAG, "myURLConnection.getResponseMessage(): " + myURLConnection.getResponseMessage());

//            Device created HTTP code  201
//            Device updated HTTP code 200

            if (PATCH_METHOD.equals(requestType) && myURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream is = myURLConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));

                String sResponse = new String();
                String sTemp;
                while ((sTemp = r.readLine()) != null) {
                    sResponse = sResponse + sTemp;
                }
                r.close();

                if (sResponse != null && !sResponse.isEmpty()) {
                    bOK = true;
                } else {
                    Log.e(TAG, "Error with registration of the device : " + sResponse);
                }

            } else if (PATCH_METHOD.equals(requestType) && myURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                // A PATCH answered 404 is retried as a POST with the same token, and the POST's
                // result becomes this call's result. Any other PATCH status returns false.
                bOK = sendRegistrationToServer(newToken, POST_METHOD);
            }

            // requestType is still PATCH after a fallback, so this block runs only for a direct
            // POST. It needs status 201 and a non-empty body, though the body itself is never
            // parsed.
            if (POST_METHOD.equals(requestType) && myURLConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                InputStream is = myURLConnection.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));

                String sResponse = new String();
                String sTemp;
                while ((sTemp = r.readLine()) != null) {
                    sResponse = sResponse + sTemp;
                }
                r.close();

                if (sResponse == null || sResponse.isEmpty()) {
                    Log.e(TAG, "Error with registration of the device : " + sResponse);
                } else {
                    bOK = true;
                }

            }
            // disconnect is reached only when no exception was thrown.
            myURLConnection.disconnect();

        } catch (JSONException e) {
            Log.e(TAG, "Error JSON Exception", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error Unsupported Encoding Exception", e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error Client Protocol Exception", e);
        } catch (IOException e) {
            Log.e(TAG, "Error IO Exception", e);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        return bOK;
    }


    /**
     * Builds the preference file name from the flavor and build type, each upper-cased. For
     * example, flavor "syvicol" and build type "release" give "SYVICOLPreferences_RELEASE". Null
     * values fall back to those two defaults.
     */
    public static String buildAppPreference() {
        String appFlavor = "syvicol";
        if (CityAppConfiguration.getSharedInstance().getFlavor() != null) {
            appFlavor = CityAppConfiguration.getSharedInstance().getFlavor();
        }

        String appBuildType = "release";
        if (CityAppConfiguration.getSharedInstance().getBuildType() != null) {
            appBuildType = CityAppConfiguration.getSharedInstance().getBuildType();
        }

        return appFlavor.toUpperCase() + "Preferences" + "_" + appBuildType.toUpperCase();
    }


    private String buildUrlForNotification(String appBuildType) {

        // registration URL of the push environment matching the build type

        for(EnvironmentPush environment : EnvironmentPush.values()){
            // Matches an enum constant name against the upper-cased build type, so "debug" would
            // select a constant named DEBUG. A null build type throws here.
            if (environment.name().equals(appBuildType.toUpperCase())){
                return environment.getUrl();
            }
        }
        return "";
    }

    private void storeRegistrationId(String deviceUUID) {
        final SharedPreferences prefs = getSharedPreferences(
                buildAppPreference(),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.commit();
    }

}
