/* Stand-in for Google Play services' GooglePlayServicesRepairableException: a fault the user can repair via the intent. */
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int connectionStatusCode;
    private final Intent intent;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        super(msg);
        this.connectionStatusCode = connectionStatusCode;
        this.intent = intent;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }

    /** The intent that starts the repair, or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
