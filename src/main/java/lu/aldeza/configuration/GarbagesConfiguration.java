/*
 * Rebuilds the garbage-collection reminders from scratch. It cancels the pending alarm and clears
 * ids 2500 to 2529 from the push service and from preferences. It then gathers the selected
 * streets, or falls back to a build-time default. For each street with push active, it fetches
 * upcoming collections over HTTP, stores each payload under a per-id key and schedules a local
 * notification, handing out ids in order across streets.
 */
package lu.aldeza.configuration;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import lu.aldeza.dev.BuildConfig;
import lu.aldeza.push.impl.PushServiceImpl;
import lu.aldeza.push.local.AlarmReceiverLocalNotification;
import lu.aldeza.service.push.PushService;

import org.json.JSONArray;
import org.json.JSONObject;

public class GarbagesConfiguration {

    private static final String TAG = "GarbagesConfiguration";

    private Activity activity;

    public GarbagesConfiguration(Activity activity){
        this.activity = activity;
    }

    public void renewLocalNotification(){
        callGarbagesCalendar();
    }

    /**
     * Clearing runs first because the scheduling below reuses ids starting at 2500, the same range
     * just emptied.
     */
    private void callGarbagesCalendar(){
        SharedPreferences preferences = activity.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);

        PushService pushService = new PushServiceImpl(activity);

        // The pending intent targets the receiver with request code 0, so cancel only matches an
        // alarm set with an equal intent and the same code.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(activity, AlarmReceiverLocalNotification.class);
        PendingIntent pendingIntent = PendingIntent.getService(activity, 0, alarmIntent, 0);
        try{
            alarmManager.cancel(pendingIntent);
        }catch (Exception e){
            Log.e(TAG, "AlarmManager update was not canceled. " + e.toString());
        }

        // Covers 30 ids, 2500 to 2529; for each one, the stored payload and the local notification
        // are removed, and the notification is printed before and after removal.
        for(int i = 2500; i < 2530; i++){
            pushService.printLocalNotification(i);
            String uniqueID = "cityAppStorageLocalNotification" + i;
            if(preferences.contains(uniqueID)){
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(uniqueID);
                editor.apply();
            }
            pushService.removeLocalNotification(i);
            pushService.printLocalNotification(i);
        }

        try {
            JSONArray selectedStreets = new JSONArray();
            // Streets come from a stored JSON array plus one separately stored street object
            // appended to it; either key may be absent.
            String streetsStr = preferences.getString("cityAppStorageselectedStreets", null);
            if (streetsStr != null) {
                selectedStreets = new JSONArray(streetsStr);
            }
            String streetStr = preferences.getString("cityAppStorageselectedStreet", null);
            if (streetStr != null) {
                selectedStreets.put(new JSONObject(streetStr));
            }
            // The build-time default is used only when neither key yields a street, and only if it
            // has an id.
            if (selectedStreets.length() == 0) {
                JSONObject selectedStreet = new JSONObject(BuildConfig.selectedStreet);
                if (selectedStreet.has("id")) {
                    selectedStreets.put(selectedStreet);
                }
            }
            if (selectedStreets.length() > 0) {
                //Nombre de notification limiter
                int maxLocalNotification = 10;
                // At most 10 notifications are spread over at most 10 streets: 3 streets give
                // multiplier 3 and 10 / 3 = 3 per street, so 9 ids at most; 12 streets give
                // multiplier 10, so only the first 10 are read, 1 each.
                int multiplier = maxLocalNotification;
                if(selectedStreets.length() > 0 &&  selectedStreets.length() < maxLocalNotification){
                    multiplier = selectedStreets.length();
                }
                int maxPerStreets = maxLocalNotification / multiplier;

                // Shared across the street loop, so each street's ids start where the previous
                // street's ended; streets skipped below use none.
                int idpush = 2500;
                for(int indexStreet = 0; indexStreet < multiplier; indexStreet++){
                    JSONObject selectedStreet = selectedStreets.getJSONObject(indexStreet);
                    JSONArray wasteTypes = new JSONArray();
                    // Keeps only waste types flagged active; getBoolean throws if a type lacks the
                    // flag, which ends the whole run in the catch below.
                    if(selectedStreet.has("wasteTypes") && selectedStreet.getJSONArray("wasteTypes").length() > 0){
                        for (int index = 0; index < selectedStreet.getJSONArray("wasteTypes").length(); index++) {
                            JSONObject wasteType = selectedStreet.getJSONArray("wasteTypes").getJSONObject(index);
                            if (wasteType.getBoolean("pushIsActive")) {
                                wasteTypes.put(wasteType);
                            }
                        }
                    }

                    boolean notification = false;
                    if (selectedStreet.has("pushIsActive")) {
                        notification = selectedStreet.getBoolean("pushIsActive");
                    }
                    //Verify if notification is active
                    if(notification) {
                        Log.i(TAG, "Gabages notification active for " + selectedStreet.getString("name"));

                        //Serveur call
                        String sURL = BuildConfig.deviceGarbagesNotificationUrl;
                        sURL = sURL.replace("${configuration}",BuildConfig.FLAVOR.toLowerCase() );
                        sURL = sURL.replace("${tourId}",selectedStreet.getString("id"));
                        // Each active waste type becomes a garbages[] parameter: types a and b
                        // give ?garbages[]=a&garbages[]=b, and no types add no query string.
                        for (int index = 0; index < wasteTypes.length(); index++) {
                            JSONObject wasteType = wasteTypes.getJSONObject(index);
                            if(index == 0){
                                sURL += "?garbages[]="+wasteType.getString("identifier");
                            }else{
                                sURL += "&garbages[]="+wasteType.getString("identifier");
                            }
                        }

                        URL resultURL = new URL(sURL);
                        HttpURLConnection urlConnection = (HttpURLConnection) resultURL.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        // An error status (400 or above) makes getInputStream throw, which aborts
                        // this street and every later one.
                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream(), "utf-8");
                        BufferedReader responseReader = new BufferedReader(in);
                        String line;
                        String jsonStr = new String();
                        // Lines are joined without separators before parsing; the body must be a
                        // JSON array of objects with title, text and date.
                        while ((line = responseReader.readLine()) != null) {
                            jsonStr += line;
                        }
                        responseReader.close();
                        urlConnection.disconnect();
                        Log.d(TAG, "Json : " + jsonStr);
                        JSONArray response = new JSONArray(jsonStr);
                        // Indexes the response from 0, while idpush keeps counting across streets.
                        int i = 0;
                        // Takes the smaller of the entries returned and the per-street share; an
                        // empty response schedules nothing.
                        int currentInc = response.length() < maxPerStreets ? response.length() : maxPerStreets;
                        // maxId follows on from the ids of the streets before. For example, a
                        // second street with 3 entries after one with 2 gives 2505. It is capped
                        // at 2530 so ids stay inside the range cleared above.
                        int maxId = idpush + currentInc;
                        if (maxId > 2530) {
                            maxId = 2530;
                        }
                        for (; idpush < maxId; idpush++) {
                            JSONObject curr = response.getJSONObject(i);
                            i += 1;
                            Log.d(TAG, "scheduleNotification " + curr.getString("text"));
                            JSONObject myWasteData = new JSONObject();
                            myWasteData.put("title", curr.getString("title"));
                            myWasteData.put("message", curr.getString("text"));
                            myWasteData.put("schema", BuildConfig.FLAVOR.toLowerCase() + "://garbages");
                            String uniqueID = "cityAppStorageLocalNotification" + idpush;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(uniqueID, myWasteData.toString());
                            // commit writes synchronously, so the payload is saved before the
                            // notification for this id is scheduled.
                            editor.commit();
                            String dateStr = curr.getString("date");
                            // The server's date has a 24-hour time (HH).
                            pushService.addLocalNotification(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr), idpush);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, whether from JSON, the network or date parsing, stops every remaining
            // street; notifications already scheduled in this run stay in place.
            Log.e(TAG, "Error when trying to get garbages local notification ", e);
        }
    }

    /**
     * Joins the upper-cased flavor and build type around a fixed infix; flavor demo with build
     * type debug gives DEMOPreferences_DEBUG.
     */
    public static String buildAppPreference(){
        return BuildConfig.FLAVOR.toUpperCase() + "Preferences_" + BuildConfig.BUILD_TYPE.toUpperCase();
    }
}
