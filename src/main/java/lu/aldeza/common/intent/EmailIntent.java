package lu.aldeza.common.intent;

/**
 * Request code of the Email intent, for onActivityResult.
 */
public enum EmailIntent {
    /**
     * Must differ from the codes of the other intent enums.
     */
    REQ_CODE(4);

    private final int code;

    EmailIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
