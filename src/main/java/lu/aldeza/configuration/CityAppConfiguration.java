/*
 * Keeps one process-wide instance, created on first request. It holds the build type, flavour and
 * version (set together by buildConfiguration), a device uuid, and on/off statuses for NFC, push,
 * GPS and Bluetooth. Strings stay null and statuses false until they are set. The flavour is what
 * BeaconServiceImpl uses to pick its beacon lists.
 */
package lu.aldeza.configuration;

import android.util.Log;

/**
 * Application-wide build information and device capability statuses, shared as a singleton.
 * The statuses are handed to the web pages by HcWebViewClient.
 */
public class CityAppConfiguration {

    private static final String TAG = "CityAppConfiguration";

    private static CityAppConfiguration sharedInstance;

    private String buildType;
    private String flavor;
    private String version;
    private String uuid;

    private boolean nfcStatus;
    private boolean pushStatus;
    private boolean gpsStatus;
    private boolean bluetoothStatus;

    private CityAppConfiguration() {
    }

    /**
     * Synchronised so that two first callers cannot create two instances; the fields themselves
     * have no locking.
     */
    public static synchronized CityAppConfiguration getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CityAppConfiguration();
        }
        return sharedInstance;
    }

    /**
     * Stores the build information of the running app.
     */
    public void buildConfiguration(String buildType, String flavor, String version) {
        Log.d(TAG, "Build configuration " + buildType + " " + flavor + " " + version);
        this.buildType = buildType;
        this.flavor = flavor;
        this.version = version;
    }

    public String getBuildType() {
        return buildType;
    }

    public String getFlavor() {
        return flavor;
    }

    public String getVersion() {
        return version;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The app's url scheme: the flavor in lower case, e.g. "syvicol".
     */
    public String getAppScheme() {
        // Null while buildConfiguration has not run; for example, flavour "Syvicol" gives
        // "syvicol".
        return flavor == null ? null : flavor.toLowerCase();
    }

    public boolean getNfcStatus() {
        return nfcStatus;
    }

    public void setNfcStatus(boolean nfcStatus) {
        this.nfcStatus = nfcStatus;
    }

    public boolean getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        this.pushStatus = pushStatus;
    }

    public boolean getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(boolean gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public boolean getBluetoothStatus() {
        return bluetoothStatus;
    }

    public void setBluetoothStatus(boolean bluetoothStatus) {
        this.bluetoothStatus = bluetoothStatus;
    }
}
