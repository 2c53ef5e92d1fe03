// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.common;

/**
 * The outcome of a connection or availability check: the codes the callers compare against and
 * the ones the stand-in's availability check can give.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
