package lu.aldeza.common.intent;

/**
 * Request code of the Event intent, for onActivityResult.
 */
public enum EventIntent {
    /**
     * Must differ from the codes of the other intent enums.
     */
    REQ_CODE(5);

    private final int code;

    EventIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
