/* Stand-in for Google Play services' GooglePlayServicesRepairableException: a fault the user can repair. */
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Code and intent are dropped, whereas the Play services class keeps both.
     */
    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        super(msg);
    }
}
