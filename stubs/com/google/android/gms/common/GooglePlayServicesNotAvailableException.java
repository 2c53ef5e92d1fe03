// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.common;

/** Thrown when the services are needed but not available; carries the ConnectionResult code. */
public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
