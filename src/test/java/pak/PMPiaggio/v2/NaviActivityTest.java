/*
 * Checks Navi_Activity_v2 under Robolectric against a local PlacesServer whose URL goes into the
 * default preferences as PLACES_URL. The setup resets the GblPref statics the tests depend on, and
 * fixAt feeds one position both to the shadow LocationManager and to
 * GblPref.LATITUDINE/LONGITUDINE. The main test follows the map from the camera on the rider,
 * through the parked-bike marker and the gas-station and service-centre markers added when the
 * list screens return, to the navigation intent behind an info window. The other tests cover the
 * bike falling back to the last fix, the location client on stop and start, and a missing location
 * service.
 */
package pak.PMPiaggio.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import pak.Functions.CTimers;
import pak.PMPiaggio.Ass_Activity;
import pak.PMPiaggio.GasActivityTest;
import pak.PMPiaggio.Gas_Activity;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;
import pak.Utils.Utils;
import places.PlacesServer;

/** J8: the map with the rider, the parked bike, gas stations and service centres. */
@RunWith(RobolectricTestRunner.class)
public class NaviActivityTest {

    /**
     * The two points differ, so each assertion shows whether a camera or marker came from the
     * rider's fix or the saved bike position.
     */
    private static final double RIDER_LAT = 43.6630, RIDER_LNG = 10.6330;
    private static final double BIKE_LAT = 43.6701, BIKE_LNG = 10.6402;

    private Application app;
    private PlacesServer server;

    @Before
    public void riderWithPlacesServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new GblPref(app);
        GblPref.vehicleSelected = 311;
        GblPref.errorMessage = "";
        GblPref.ENABLE = true;
        // The main test expects three gas markers after the bike marker, the same number set here.
        GblPref.COUNTGAS = 3;
        // Cleared so that lists and timers left by an earlier test don't add markers here.
        GblPref.GasValori = null;
        GblPref.AssValori = null;
        GblPref.Tmr = null;
        // The URL is read back from the server rather than built from a fixed address, and the
        // screen finds it through PLACES_URL.
        server = PlacesServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PLACES_URL", server.getUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        // Each test starts its own server, so each one is stopped here.
        server.stop();
    }

    /**
     * Sets one position in both places the screen may read it from: the shadow LocationManager
     * used by the location client, and the GblPref fields.
     */
    private void fixAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // what the position timer copies from the GPS
        GblPref.LATITUDINE = lat;
        GblPref.LONGITUDINE = lng;
    }

    private static GoogleMap map(Navi_Activity_v2 navi) {
        return ((SupportMapFragment) navi.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Assumes the map has at least one marker; markers are appended, so the last one is the most
     * recently added.
     */
    private static Marker last(GoogleMap map) {
        List<Marker> markers = map.getMarkers();
        return markers.get(markers.size() - 1);
    }

    @Test
    public void mapShowsRiderParkedBikeGasStationsAndServiceCentres() throws Exception {
        // the battery went off here with find-my-bike on; the rider then walked away
        GblPref.FINDMYBIKE = true;
        fixAt(BIKE_LAT, BIKE_LNG);
        // Saves the position while the fix is still at the bike, so the park button later shows
        // the bike and not the rider.
        Utils.SavelastPosition2(app);
        fixAt(RIDER_LAT, RIDER_LNG);
        GblPref.Tmr = new CTimers(app);
        GblPref.Tmr.running = true;

        ActivityController<Navi_Activity_v2> controller = Robolectric.buildActivity(Navi_Activity_v2.class).setup();
        // Runs the work the activity posted while starting, such as connecting and moving the
        // camera, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        Navi_Activity_v2 navi = controller.get();
        ShadowActivity shadow = shadowOf(navi);
        GoogleMap map = map(navi);
        assertEquals(RIDER_LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(RIDER_LNG, map.getCameraPosition().target.longitude, 1e-9);
        // The rider view opens at zoom 14; the park button below moves to zoom 15.
        assertEquals(14, map.getCameraPosition().zoom, 0);
        assertTrue(map.isMyLocationEnabled());

        navi.findViewById(R.id.iv_navi_park).performClick();
        Marker bike = last(map);
        assertEquals(navi.getString(R.string.VCHERE), bike.getTitle());
        assertEquals(BIKE_LAT, bike.getPosition().latitude, 1e-9);
        assertEquals(BIKE_LNG, bike.getPosition().longitude, 1e-9);
        assertEquals(15, map.getCameraPosition().zoom, 0);

        // gas stations around the rider: the list, then its map button
        navi.findViewById(R.id.iv_navi_dist).performClick();
        // Taken as a started-for-result intent because the markers arrive through receiveResult
        // with this same intent.
        Intent toGas = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Gas_Activity.class.getName(), toGas.getComponent().getClassName());
        // Navi goes to stopped while the gas screen is in front and is started again after the
        // result, as on a device; the markers are counted after the resume.
        controller.pause().stop();
        Gas_Activity gas = GasActivityTest.search(toGas);
        gas.findViewById(R.id.b_map).performClick();
        // The gas screen's own result code is passed back, so Navi reacts to what the map button
        // set.
        shadow.receiveResult(toGas, shadowOf(gas).getResultCode(), null);
        controller.start().resume();
        List<Marker> markers = map.getMarkers();
        // One bike marker plus three gas stations; index 0 is the bike, so index 1 is the first
        // station.
        assertEquals(1 + 3, markers.size());
        assertEquals("Distributore Piazza Garibaldi", markers.get(1).getTitle());
        assertEquals("Piazza Garibaldi, Pontedera", markers.get(1).getSnippet());
        assertEquals(43.6649, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(R.drawable.gas_station, markers.get(1).getIcon().getResourceId());

        // service centres: the list, then its map button
        navi.findViewById(R.id.iv_navi_ass).performClick();
        Intent toAss = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Ass_Activity.class.getName(), toAss.getComponent().getClassName());
        Ass_Activity ass = Robolectric.buildActivity(Ass_Activity.class, toAss).setup().get();
        ass.ClickMap(null);
        shadow.receiveResult(toAss, shadowOf(ass).getResultCode(), null);
        Marker centre = last(map);
        // The four earlier markers stay, and one is added for each AssValori row, so the first
        // centre is at index 4.
        assertEquals(4 + GblPref.AssValori.length, map.getMarkers().size());
        // Marker titles come from column 0 of each AssValori row.
        assertEquals(GblPref.AssValori[GblPref.AssValori.length - 1][0], centre.getTitle());
        assertEquals(BitmapDescriptorFactory.HUE_BLUE, centre.getIcon().getHue(), 0);
        assertEquals("Officina Pontedera Centro", map.getMarkers().get(4).getTitle());

        // a marker's info window starts navigation to it
        map.performInfoWindowClick(markers.get(1));
        // The navigation URI carries the clicked marker's coordinates; the latitude matches the
        // one asserted for markers.get(1).
        assertEquals("google.navigation:q=43.6649,10.6331", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void parkedBikeFallsBackToTheLastFix() {
        // no parked position saved ("0"): the bike is where the rider's last fix is
        fixAt(RIDER_LAT, RIDER_LNG);
        // SavelastPosition2 is not called in this test, so no parked position exists.
        Navi_Activity_v2 navi = Robolectric.buildActivity(Navi_Activity_v2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        navi.findViewById(R.id.iv_navi_park).performClick();
        Marker bike = last(map(navi));
        assertEquals(RIDER_LAT, bike.getPosition().latitude, 1e-9);
        assertEquals(RIDER_LNG, bike.getPosition().longitude, 1e-9);
    }

    /** Stopped, the screen lets the location client go; started again, it connects again. */
    @Test
    public void locationClientIsReleasedWhileStopped() {
        fixAt(RIDER_LAT, RIDER_LNG);
        ActivityController<Navi_Activity_v2> controller = Robolectric.buildActivity(Navi_Activity_v2.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Read by reflection through its private field name, so renaming mGoogleApiClient breaks
        // this test.
        GoogleApiClient client = ReflectionHelpers.getField(controller.get(), "mGoogleApiClient");
        assertTrue(client.isConnected());
        controller.pause().stop();
        // The disconnect may be posted, so the looper runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.isConnected());
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
    }

    /** Without Play services there is no map: service centres picked in the list add no markers. */
    @Test
    public void serviceCentresWithoutPlayServices() {
        // Only created, so the location service can be removed before the start, where the
        // availability check runs.
        ActivityController<Navi_Activity_v2> controller = Robolectric.buildActivity(Navi_Activity_v2.class).create();
        Navi_Activity_v2 navi = controller.get();
        // GoogleApiAvailability reports SERVICE_MISSING when no LocationManager is found, which
        // stands for Play services being absent.
        Shadow.<ShadowContextImpl>extract(navi.getBaseContext()).removeSystemService(Context.LOCATION_SERVICE);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        navi.findViewById(R.id.iv_navi_ass).performClick();
        Intent toAss = shadowOf(navi).getNextStartedActivityForResult().intent;
        // The rows are set after the list screen opens, as a returning service list would leave
        // them; columns 5 and 6 hold a position.
        GblPref.AssValori = new String[][]{{"Officina", "Via Roma 1", "", "", "", "43.6649", "10.6331"}};
        shadowOf(navi).receiveResult(toAss, 1000, null);
        // Even with a row holding a valid position, nothing is drawn.
        assertTrue(map(navi).getMarkers().isEmpty());
    }
}
