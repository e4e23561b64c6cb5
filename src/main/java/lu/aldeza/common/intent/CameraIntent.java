package lu.aldeza.common.intent;

/**
 * Request codes of the camera intents (take or select a picture), for onActivityResult.
 */
public enum CameraIntent {
    /**
     * Take and select need different codes, distinct from the other intent enums.
     */
    REQ_CODE_PIC_TAKE(1),
    REQ_CODE_PIC_SELECT(2);

    private final int code;

    CameraIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
