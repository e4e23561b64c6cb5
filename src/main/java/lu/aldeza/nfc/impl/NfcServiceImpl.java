/*
 * Reads NDEF text tags for the activity in front. enableNfcReader builds the pending intent and
 * the text/plain NDEF filter, and it must run before nfcEnableForegroundDispatch, which hands both
 * to the device's adapter. A tag then reaches the activity as a new intent, and the static readTag
 * pulls the text out of it. On a device without NFC the adapter is null: isNfcEnabled reports
 * false, and nfcEnableForegroundDispatch must not be called.
 */
package lu.aldeza.nfc.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lu.aldeza.service.NfcService;

public class NfcServiceImpl implements NfcService {

    private static final String TAG = "NfcServiceImpl";

    private final Activity activity;
    private final NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;

    public NfcServiceImpl(Activity activity) {
        this.activity = activity;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    @Override
    public void enableNfcReader() {
        // A text tag read while the activity is in front comes back to it through onNewIntent
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE lets the system add the tag data to the intent before delivering it.
        pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // Well-known NDEF text records are matched through the MIME type text/plain.
            ndef.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "Bad mime type", e);
        }
        intentFilters = new IntentFilter[]{ndef};
    }

    @Override
    public boolean isNfcEnabled() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    @Override
    public void nfcEnableForegroundDispatch() {
        Log.d(TAG, "Enable NFC foreground dispatch");
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, null);
    }

    /**
     * The text of the first NDEF text record of the intent, or null if it has none.
     */
    public static String readTag(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null) {
            return null;
        }
        // Stops at the first text record found in any message; URI and other records are passed
        // over.
        for (Parcelable message : messages) {
            for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    // Status byte: bit 7 = UTF-16, bits 5..0 = length of the language code that follows
                    byte[] payload = record.getPayload();
                    Charset charset = (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
                    int languageLength = payload[0] & 0x3F;
                    // The text follows the status byte and the language code. For example, status
                    // 0x02 followed by "en" and then "Hi" means UTF-8 with a language length of 2,
                    // so the text is the 2 bytes from offset 3, giving "Hi".
                    return new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
                }
            }
        }
        // A tag with messages but no text record also gives null.
        return null;
    }
}
