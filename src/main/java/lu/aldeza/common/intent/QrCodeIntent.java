package lu.aldeza.common.intent;

/**
 * Request code of the QrCode intent, for onActivityResult.
 */
public enum QrCodeIntent {
    /**
     * Must differ from the codes of the other intent enums.
     */
    REQ_CODE(7);

    private final int code;

    QrCodeIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
