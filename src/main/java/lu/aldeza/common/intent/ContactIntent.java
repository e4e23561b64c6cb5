package lu.aldeza.common.intent;

/**
 * Request code of the Contact intent, for onActivityResult.
 */
public enum ContactIntent {
    /**
     * Must differ from the codes of the other intent enums.
     */
    REQ_CODE(3);

    private final int code;

    ContactIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
