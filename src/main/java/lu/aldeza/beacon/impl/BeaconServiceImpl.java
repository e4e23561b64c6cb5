/*
 * Opens the service that a nearby recognised beacon maps to. configureBeaconListener picks the bus
 * and town lists for the build flavour and downloads them on a worker thread into the beacons map.
 * It then starts a Bluetooth LE scan back on the UI thread. Each scan result that carries an
 * iBeacon frame is turned into the same "UUID:major:minor" key as the list entries, and a match is
 * handed to HcActivity.displayApplication. lastService holds the last opened service, so a beacon
 * that keeps advertising opens it only once.
 */
package lu.aldeza.beacon.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.configuration.EnvironmentBeaconTags;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device recognition on specific beacons: opens the service that a recognised iBeacon names.
 * A beacon list (bus or town URL of EnvironmentBeaconTags) is a JSON array:
 * [{"uuid": "F7826DA6-4FA2-4E98-8024-BC5B71E0893E", "major": 1, "minor": 2, "service": "<service identifier>"}]
 */
public class BeaconServiceImpl {

    private static final String TAG = "BeaconServiceImpl";
    /**
     * iBeacon frames carry their manufacturer data under this company id, so only this id is read
     * from each scan record.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    private final HcActivity hcActivity;
    // "UUID:major:minor" -> service identifier
    private final Map<String, String> beacons = new HashMap<>();
    /**
     * Null until the first match. A later match on the same service, from any beacon, is ignored
     * until another service has been opened.
     */
    private String lastService;

    public BeaconServiceImpl(Context context, HcActivity hcActivity) {
        this.hcActivity = hcActivity;
    }

    public void configureBeaconListener() {
        final String flavor = CityAppConfiguration.getSharedInstance().getFlavor();
        final EnvironmentBeaconTags tags = EnvironmentBeaconTags.RELEASE;
        // With neither list for this flavour, no thread is started and the scan never begins.
        if (!tags.hasBusUrl(flavor) && !tags.hasTownUrl(flavor)) {
            Log.d(TAG, "No beacon list for " + flavor);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The bus list is loaded first, then the town list, so a town entry with the same
                // key replaces the bus one.
                if (tags.hasBusUrl(flavor)) {
                    loadBeacons(tags.getBusUrl(flavor));
                }
                if (tags.hasTownUrl(flavor)) {
                    loadBeacons(tags.getTownUrl(flavor));
                }
                // The scan starts only after both downloads have ended, so startScan sees every
                // entry that loaded.
                hcActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                });
            }
        }).start();
    }

    private void loadBeacons(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            // Reads the whole body as UTF-8 and parses it as one JSON array. A missing field or a
            // non-array body throws and lands in the catch below; entries put before the failure
            // stay in the map.
            JSONArray list = new JSONArray(IOUtils.toString(connection.getInputStream(), "UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject beacon = list.getJSONObject(i);
                beacons.put(key(beacon.getString("uuid"), beacon.getInt("major"), beacon.getInt("minor")), beacon.getString("service"));
            }
            Log.d(TAG, list.length() + " beacons from " + url);
        } catch (Exception e) {
            Log.e(TAG, "Cannot load beacons from " + url, e);
        }
    }

    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without any beacon there is nothing to match, and without an LE scanner (no adapter, or
        // Bluetooth off) there is nothing to scan with, so no scan is started.
        if (beacons.isEmpty() || adapter == null || adapter.getBluetoothLeScanner() == null) {
            Log.d(TAG, "No beacon scan");
            return;
        }
        // Scan results arrive on the main thread
        adapter.getBluetoothLeScanner().startScan(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
                // iBeacon: 0x02 0x15, uuid (16 bytes), major (2), minor (2), tx power (1)
                if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
                    return;
                }
                // Reads the 20 bytes after the 0x02 0x15 prefix in big-endian order: two longs
                // make the UUID, then two shorts give major and minor. This is why at least 2 + 16
                // + 2 + 2 = 22 bytes are required.
                ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
                UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
                // Masking reads major and minor as unsigned: a short of -1 (0xFFFF) becomes 65535,
                // which matches the int values of the list.
                String service = beacons.get(key(uuid.toString(), buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF));
                if (service != null && !service.equals(lastService)) {
                    Log.d(TAG, "Beacon recognised, open " + service);
                    lastService = service;
                    hcActivity.displayApplication(service, null);
                }
            }
        });
    }

    /**
     * UUID.toString gives lower case while the list may hold upper case, so both sides are
     * upper-cased. For example, a scanned "abcd…" with major 1 and minor 2 gives "ABCD…:1:2".
     */
    private static String key(String uuid, int major, int minor) {
        return uuid.toUpperCase() + ":" + major + ":" + minor;
    }
}
