// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.location;

import android.location.Location;

/** Receives positions from the fused location provider. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
