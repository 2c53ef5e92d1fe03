// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.common.api;

/** Names one service a GoogleApiClient is built for (e.g. LocationServices.API). */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
