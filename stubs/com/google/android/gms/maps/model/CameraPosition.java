// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.maps.model;

/** Where the map camera looks: the centre position and the zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
