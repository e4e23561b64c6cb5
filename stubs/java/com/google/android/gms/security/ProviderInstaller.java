/*
 * Stand-in for Google Play services' ProviderInstaller, on a device whose security provider is current: it only
 * checks that a TLS SSLContext is available.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.net.ssl.SSLContext;

public final class ProviderInstaller {

    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        Objects.requireNonNull(context, "Context must not be null");
        try {
            SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            GooglePlayServicesNotAvailableException failure =
                    new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
            failure.initCause(e);
            throw failure;
        }
    }
}
