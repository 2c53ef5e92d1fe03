/*
 * Wraps LocationManager so that the first getLocation call starts updates from each provider
 * switched on at that time, delivered on the main looper. Later calls only re-read the providers'
 * last known fixes. newer is the single place that replaces the stored fix; the synchronized
 * methods share it between callers and the update callback.
 */
package pak.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import pak.PMPiaggio.PLog;

/**
 * The phone's position from LocationManager: follows the GPS and network providers and keeps the
 * newest fix. getLocation may be called from any thread.
 */
public class GPSTracker implements LocationListener {

    /**
     * Updates come at most once a second; the minimum distance passed is 0, so even a still phone
     * reports.
     */
    private static final long MIN_TIME_MS = 1000;

    private final LocationManager locationManager;
    private Location location;
    private double latitude;
    private double longitude;
    private boolean listening = false;

    public GPSTracker(Context ctx) {
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Starts listening and seeds the fix as soon as the tracker exists.
        getLocation();
    }

    /**
     * True when the GPS or the network provider is on.
     */
    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Starts following the providers (once permission is granted) and returns the newest fix known,
     * or null.
     */
    public synchronized Location getLocation() {
        try {
            boolean requested = false;
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            for (String provider : providers) {
                if (!locationManager.isProviderEnabled(provider))
                    continue;
                if (!listening) {
                    // The main looper delivers callbacks there whatever thread calls, which is why
                    // any thread may call getLocation.
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                    requested = true;
                }
                newer(locationManager.getLastKnownLocation(provider));
            }
            // Set after the loop, so every provider that is on during the first call gets a
            // request before listening blocks further requests.
            listening |= requested;
        } catch (SecurityException e) {
            PLog.e("GPSTracker", e.getMessage());
        } catch (IllegalArgumentException e) {
            PLog.e("GPSTracker", e.getMessage());
        }
        return location;
    }

    private void newer(Location l) {
        // Keeps the later fix: a GPS fix at time 1000 and then a network fix at 2000 leave the
        // network fix. On a tie, the newer call wins.
        if (l != null && (location == null || l.getTime() >= location.getTime())) {
            location = l;
            latitude = l.getLatitude();
            longitude = l.getLongitude();
        }
    }

    public synchronized double getLatitude() {
        // Stays 0 until a first fix arrives.
        return latitude;
    }

    public synchronized double getLongitude() {
        return longitude;
    }

    @Override
    public synchronized void onLocationChanged(Location l) {
        newer(l);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
