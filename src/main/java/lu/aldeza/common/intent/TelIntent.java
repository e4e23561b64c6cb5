package lu.aldeza.common.intent;

/**
 * Request code of the Tel intent, for onActivityResult.
 */
public enum TelIntent {
    /**
     * Must differ from the codes of the other intent enums.
     */
    REQ_CODE(9);

    private final int code;

    TelIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
