// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves. Zoom levels are those of a Web Mercator map of 256-pixel tiles: at zoom z
 * the world is 256 * 2^z pixels wide.
 */
public final class CameraUpdateFactory {

    static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, Math.max(0, Math.min(MAX_ZOOM, zoom))));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit into a width x height map
     * with padding pixels left free on every side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double w = width - 2.0 * padding;
        double h = height - 2.0 * padding;
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = bounds.southwest.longitude;
        double spanX = bounds.northeast.longitude - west;
        if (spanX < 0) {
            spanX += 360;
        }
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        // fractions of the world's width the bounds take in each direction
        double fx = spanX / 360.0;
        double fy = (north - south) / (2 * Math.PI);
        double zoom = MAX_ZOOM;
        if (fx > 0) {
            zoom = Math.min(zoom, log2(w / (256.0 * fx)));
        }
        if (fy > 0) {
            zoom = Math.min(zoom, log2(h / (256.0 * fy)));
        }
        LatLng centre = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))), west + spanX / 2);
        return new CameraUpdate(new CameraPosition(centre, (float) Math.max(0, zoom)));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
