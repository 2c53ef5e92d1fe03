// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.location;

/**
 * Parameters of a location update request. The app only declares a field of this type and never
 * requests updates, so it holds nothing.
 */
public class LocationRequest {
}
