/*
 * Tracks the device location for a context that must be an HcActivity, which is registered as the
 * listener on every update request, so new fixes go to that activity rather than to this class.
 * The context constructor checks that GPS or network positioning is enabled and then either starts
 * updates or shows a dialog leading to the system location settings. startGeolocation registers
 * the best coarse and fine providers and seeds location and lastKnownLocation from the most
 * accurate cached fix. stopGeolocation removes the updates and clears locationManager, which
 * resumeGeolocation reads as the signal to start again.
 */
package lu.aldeza.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.List;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.intent.GpsIntent;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.syvicol.R;

public class GeolocationManager extends Service {

    private static final String TAG = "GeolocManager";

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    private Location location; // location
    private Location lastKnownLocation;

    // Two minutes in milliseconds
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    // Location Manager
    private LocationManager locationManager;

    private Context context;
    private boolean isAlertShown = false;

    /**
     * Leaves context and locationManager unset; the other instance methods read them, so they need
     * the Context constructor.
     */
    public GeolocationManager () {

    }

    // For start with context
    public GeolocationManager(Context context) {
        // The context is cast to Activity for the settings dialog and to HcActivity as the
        // location listener, so it must be an HcActivity.
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(canGetLocation()) {
            startGeolocation();
        } else {
            showGpsSettingsAlert();
        }
    }

    public void startGeolocation() {

        // The manager is fetched again because stopGeolocation sets this field to null and
        // resumeGeolocation calls this method to restart.
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // With enabledOnly true, getBestProvider returns null when no enabled provider fits, and
        // that provider's request is then skipped. Both requests use a 10 second minimum interval
        // and a 10 metre minimum distance.
        String providerFine = this.locationManager.getBestProvider(criteria, true);

        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String providerCoarse = this.locationManager.getBestProvider(criteria, true);

        if(providerCoarse!= null)
            this.locationManager.requestLocationUpdates(providerCoarse, 10000, 10, (HcActivity)this.context);
        if(providerFine != null)
            this.locationManager.requestLocationUpdates(providerFine, 10000, 10, (HcActivity)this.context);

        // The first fix comes only from cached positions, so location stays null when no provider
        // has one yet.
        this.location = getBestLastKnownLocation();
        if (this.location != null) {
            this.lastKnownLocation = this.location;
        }
    }

    @Deprecated
    public Location getLocation() {

        Log.i(TAG, "Get location");

        // Any exception is logged, and the current field value, possibly null, is returned.
        try {

            this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

            if (canGetLocation()) {

                Criteria criteria = new Criteria();
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setAccuracy(Criteria.ACCURACY_FINE);

                String providerFine = this.locationManager.getBestProvider(criteria, true);

                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                String providerCoarse = this.locationManager.getBestProvider(criteria, true);

                // Work is done only while no location is held; GPS updates are then requested once
                // a minute at any distance, and only when fine or coarse location permission is
                // granted.
                if (this.location == null) {

                    if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        this.locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                (HcActivity)this.context);
                    }
                    location = this.getBestLastKnownLocation();
                    if (this.location != null) {
                        this.lastKnownLocation = this.location;
                    }
                }
            } else {
                showGpsSettingsAlert();
            }
        } catch (Exception e) {
            Log.e("GeolocationManager", "Error when trying to get location " + e.getMessage());
        }
        return location;
    }

    /*
    * Loop through each of the providers and get the last known location.
     */
    public Location getBestLastKnownLocation() {
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are checked, and those without a cached fix are skipped. The
        // smallest accuracy radius wins, so a GPS fix of 8 m beats a network fix of 40 m.
        List<String> providers = this.locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = this.locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        // With no cached fix from any provider, the stored location is returned instead, which may
        // itself be null.
        if(bestLocation == null){
            bestLocation = location;
        }
        return bestLocation;
    }

    /**
     * Function to check GPS/Network is enabled
     * @return boolean
     * */
    public boolean canGetLocation() {
        // GPS or network, one of them is enough.
        boolean isGPSEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGPSEnabled || isNetworkEnabled;
    }

    public void stopGeolocation() {
        // The null check lets this be called more than once, and clearing the field marks
        // geolocation as stopped for resumeGeolocation.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates((HcActivity)this.context);
            this.locationManager = null;
        }
    }

    public void resumeGeolocation() {
        if(this.locationManager == null)
            startGeolocation();
    }

    /**
     * Static, so it can be called without an instance. It stores the GPS provider's state in the
     * shared app configuration and returns that same state; network positioning is not considered
     * here.
     */
    public static boolean gpsStatus(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        CityAppConfiguration.getSharedInstance().setGpsStatus(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Function to show settings alert dialog
     * */
    public void showGpsSettingsAlert(){
        // isAlertShown keeps this instance from showing the dialog again until
        // setIsAlertShown(false) resets it.
        if(!isAlertShown) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            // Setting Dialog Title
            String alertGpsTitle = context.getResources().getString(R.string.alert_gps_settings_title);
            String alertGpsMessage = context.getResources().getString(R.string.alert_gps_settings_message);
            String buttonOk = context.getResources().getString(R.string.button_ok);
            String buttonCancel = context.getResources().getString(R.string.cancel);

            alertDialog.setTitle(alertGpsTitle);

            // Setting Dialog Message
            alertDialog.setMessage(alertGpsMessage);

            // On pressing Settings button
            alertDialog.setPositiveButton(buttonOk, new DialogInterface.OnClickListener() {
                // The settings screen is started for a result with the GpsIntent request code, so
                // the activity's result handling sees when the user comes back.
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity)context).startActivityForResult(new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS), GpsIntent.REQ_CODE.getCode());
                }
            });

            // on pressing cancel button
            alertDialog.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.cancel();
                    } catch (Exception e) {
                        // You are not ready to receive message
                        Log.e("GeolocationManager", "Not ready for close message " + e.getMessage());
                    }
                }
            });

            // Showing Alert Message
            final AlertDialog alert = alertDialog.create();
            alert.show();
            isAlertShown = true;
        }
    }

    /**
     * Stores a fix supplied from outside, which getLastKnownLocation then returns.
     */
    public void setLastKnownLocation(Location location) {
        this.lastKnownLocation = location;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind to this service.
        return null;
    }


    public boolean isAlertShown() {
        return isAlertShown;
    }

    public void setIsAlertShown(boolean isAlertShown) {
        this.isAlertShown = isAlertShown;
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }
}
