package lu.aldeza.service;

/**
 * NFC tag reading for the web pages.
 */
public interface NfcService {

    /**
     * Prepares the NFC reader of the device.
     */
    void enableNfcReader();

    /**
     * False when the device has no NFC or it is switched off.
     */
    boolean isNfcEnabled();

    /**
     * Sends the tags read while the activity is in front to the activity.
     */
    void nfcEnableForegroundDispatch();
}
