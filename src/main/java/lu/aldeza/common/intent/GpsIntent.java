package lu.aldeza.common.intent;

/**
 * Request code of the Gps intent, for onActivityResult.
 */
public enum GpsIntent {
    /**
     * Must differ from the codes of the other intent enums.
     */
    REQ_CODE(6);

    private final int code;

    GpsIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
