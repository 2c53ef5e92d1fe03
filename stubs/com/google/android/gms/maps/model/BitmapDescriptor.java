// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.maps.model;

/** A marker image: either the default marker in a hue or a drawable resource. */
public final class BitmapDescriptor {

    private final float hue;
    private final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    /** The default marker's hue in degrees; -1 for an image from a resource. */
    public float getHue() {
        return hue;
    }

    /** The drawable resource id; 0 for a default marker. */
    public int getResourceId() {
        return resourceId;
    }
}
