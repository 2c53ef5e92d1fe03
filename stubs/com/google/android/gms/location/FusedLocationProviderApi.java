// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location provider. It hands on to the device's android.location.LocationManager of
 * the client's Context: the last location is the newest last known fix among its enabled
 * providers.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** Null when no enabled provider has a fix. Throws SecurityException without permission. */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.hasApi(LocationServices.API)) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use LocationServices.API");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
                    || (l.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos() && l.getTime() > best.getTime()))) {
                best = l;
            }
        }
        return best == null ? null : new Location(best);
    }
}
