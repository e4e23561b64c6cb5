/* Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services cannot be used. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * No errorCode field, unlike the Play services class.
     */
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available (error " + errorCode + ")");
    }
}
