package lu.aldeza.common.intent;

/**
 * Request code of the Sms intent, for onActivityResult.
 */
public enum SmsIntent {
    /**
     * Must differ from the codes of the other intent enums.
     */
    REQ_CODE(8);

    private final int code;

    SmsIntent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
