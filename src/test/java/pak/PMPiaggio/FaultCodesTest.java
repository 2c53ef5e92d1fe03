/*
 * Follows a fault code from the dongle to its detail screen, then to the service centre list and
 * one centre's call, mail, navigation and street view actions. The file also tests the centre
 * sorting helper and the screen with no codes. The main test connects like the connection tests:
 * vehicle code 311, a device list result carrying the dongle's address, then a wait for the
 * session. Location permission and a fixed last known GPS position let the centre list compute
 * distances without a live fix. reset clears static GblPref and WorkerActivity flags; tearDown
 * disconnects the BluetoothManager singleton, detaches the dongle and cancels timers.
 */
package pak.PMPiaggio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import belvanor.bluedash.SDK.BluetoothManager;
import pak.PMPiaggio.v2.SplashActivity;
import standin.bluedash.BlueDashDongle;

/** J6: fault codes from the dongle, a code's detail, service centres nearest first, a centre's actions. */
@RunWith(RobolectricTestRunner.class)
public class FaultCodesTest {

    private BlueDashDongle dongle;

    @Before
    public void reset() {
        GblPref.ENABLE = true;
        GblPref.errorMessage = "";
        GblPref.NOTERR = true;
        GblPref.ERRKO = false;
        GblPref.FROMEXIT = false;
        // WorkerActivity.EXIT is static as well and would otherwise survive from an earlier test.
        WorkerActivity.EXIT = false;
    }

    @After
    public void tearDown() {
        // The BluetoothManager instance is shared process-wide; disconnecting it keeps an open
        // session out of the next test.
        BluetoothManager.getInstance().disconnect();
        if (dongle != null) dongle.detach();
        if (GblPref.Tmr != null) GblPref.Tmr.CancelTimers();
    }

    /**
     * Polls for up to 10 s: each pass advances the main looper by 50 ms of virtual time, then
     * sleeps 20 ms of real time. Callable lets the condition throw checked exceptions.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Returns null when nothing was started; each call consumes one intent, so order matters.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void faultCodeOpensDetailThenServiceCentresThenACentre() throws Exception {
        dongle = BlueDashDongle.attach(RuntimeEnvironment.getApplication(), BlueDashDongle.DEFAULT_NAME, BlueDashDongle.DEFAULT_MAC);
        dongle.holdRideAt(35.0);                                        // standing still: touch allowed
        Application app = RuntimeEnvironment.getApplication();
        // Without the permission, the screens could not read the last known location set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);     // the rider, in Pisa
        here.setLatitude(43.70);
        here.setLongitude(10.40);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        new GblPref(app);
        GblPref.SetPreferences(true, "", "", "");
        GblPref.SetPreferences(false, "VEICHLE", "311", "Int");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).receiveResult(next(splash), Activity.RESULT_OK,
                new Intent().putExtra("address", BlueDashDongle.DEFAULT_MAC));
        await(() -> dongle.isSessionOpen() && !GblPref.CONNECTEDMODE);

        // the dongle reports P0123 (confirmed) and C1A05 (status 1): only the confirmed one is listed
        BlueDashMethod live = GblPref.Bd;
        StatoEng_Activity codes = Robolectric.buildActivity(StatoEng_Activity.class).setup().get();
        ListView list = (ListView) codes.findViewById(R.id.listView1);
        // The adapter appears only after the codes are read, so the test waits for it before
        // counting rows.
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("P0123: Throttle sensor high", list.getAdapter().getItem(0));

        shadowOf(Looper.getMainLooper()).idle();
        while (next(codes) != null) ;                                   // the menu the start screen opened
        // The detail intent carries only the code before the colon ("P0123") under CODICE, not the
        // whole row text.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = next(codes);
        assertEquals("P0123", detail.getStringExtra("CODICE"));
        Check_det_Activity det = Robolectric.buildActivity(Check_det_Activity.class, detail).setup().get();
        assertEquals("P0123: Throttle sensor high", ((TextView) det.findViewById(R.id.txTitle)).getText().toString());
        assertEquals("Throttle position sensor circuit high input.",
                ((TextView) det.findViewById(R.id.txDescri)).getText().toString());
        assertSame(live, GblPref.Bd);                                   // the live connection stays

        // The detail screen's navigation handler takes a view it does not need here; null opens
        // the centre list.
        det.Click_Nav(null);
        Intent centres = next(det);
        assertEquals(Ass_Activity.class.getName(), centres.getComponent().getClassName());
        Ass_Activity ass = Robolectric.buildActivity(Ass_Activity.class, centres).setup().get();
        // The centre screen starts in list mode, with the map hidden.
        assertEquals(View.GONE, ass.findViewById(R.id.ass_map).getVisibility());
        ListView rows = (ListView) ass.findViewById(R.id.ass_list);
        assertEquals(5, rows.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scooter Point Pisa", ((TextView) rows.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
        String[] names = new String[5];
        // AssValori holds the centres already sorted: column 0 is the name, column 11 the distance
        // in km as text.
        for (int i = 0; i < 5; i++) names[i] = GblPref.AssValori[i][0];
        assertArrayEquals(new String[]{"Scooter Point Pisa", "Officina Cascina", "Moto Service Valdera",
                "Centro Moto Livorno", "Officina Pontedera Centro"}, names);
        // From 43.70,10.40 to 43.7229,10.3966: 0.0229° of latitude is about 2.546 km and 0.0034°
        // of longitude about 0.273 km, giving about 2.56, shown as 2.6.
        assertEquals("2.6", GblPref.AssValori[0][11]);                  // km

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        DettagliCentroAssistenzaView centre = Robolectric.buildActivity(DettagliCentroAssistenzaView.class, next(ass)).setup().get();
        assertEquals("56122 Pisa (PI)", ((TextView) centre.findViewById(R.id.DettagliCentroAssistenzaCittaTextView)).getText().toString());
        centre.findViewById(R.id.DettaglioCentroAssistenzaTelefonoButton).performClick();
        Intent call = next(centre);
        // The phone button places the call directly with ACTION_CALL and a tel: URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+39050000103", call.getDataString());
        centre.findViewById(R.id.DettaglioCentroAssistenzaEmailButton).performClick();
        // The mail intent is wrapped in a chooser, so the real message is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = next(centre).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info.pisa@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        centre.findViewById(R.id.DettaglioCentroAssistenzaMappaButton).performClick();
        // Navigation and street view both use the centre's own coordinates, not the rider's.
        assertEquals("google.navigation:q=43.7229,10.3966", next(centre).getDataString());
        centre.findViewById(R.id.DettaglioCentroAssistenzaStreetViewButton).performClick();
        assertTrue(next(centre).getDataString().startsWith("google.streetview:cbll=43.7229,10.3966&"));
    }

    @Test
    public void distancesInKilometresNearestFirst() {
        // Input rows have seven to nine columns, with latitude and longitude at 5 and 6; the
        // output rows are padded to hold the distance at 11.
        String[][] file = {
                {"Far", "a", "c", "t", "e", "1.0", "0.0", "Piaggio"},
                {"Here", "a", "c", "t", "e", "0.0", "0.0", "Piaggio", "Vespa"},
                {"Near", "a", "c", "t", "e", "0.05", "0.0"}};
        // The rider's position is passed as 0,0 so the distances are plain multiples of a degree
        // on the equator.
        String[][] rows = Ass_Activity.nearestFirst(file, 0.0, 0.0);
        assertEquals("Here", rows[0][0]);
        assertEquals("0.0", rows[0][11]);
        assertEquals("Near", rows[1][0]);
        // 0.05° on the equator: 0.05 × 111.19 = 5.56 km, shown as 5.6.
        assertEquals("5.6", rows[1][11]);
        assertEquals("", rows[1][7]);                                   // missing brands are blank
        assertEquals("Far", rows[2][0]);
        // One degree is 2π × 6371 / 360 ≈ 111.19 km on a 6371 km radius, shown as 111.2.
        assertEquals("111.2", rows[2][11]);                             // one degree on the equator
    }

    @Test
    public void withoutCodesTheScreenSaysSo() {
        new GblPref(RuntimeEnvironment.getApplication());
        // A BlueDashMethod with no dongle and KDTCmessage null stands for "no codes read".
        GblPref.Bd = new BlueDashMethod(RuntimeEnvironment.getApplication());    // no dongle: offline
        GblPref.Bd.KDTCmessage = null;
        StatoEng_Activity codes = Robolectric.buildActivity(StatoEng_Activity.class).setup().get();
        ListView list = (ListView) codes.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No fault codes", list.getAdapter().getItem(0));
        // With no codes, the single row is a message and the ok indicator is visible.
        assertEquals(View.VISIBLE, codes.findViewById(R.id.iv_ok_indicator).getVisibility());
        // Clicking the message row must start nothing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(null, next(codes));                                // nothing to explain

        GblPref.Bd.KDTCmessage = new String[] {"P0123"};                // one code kept from the last read
        // A new screen is built because the indicator's visibility is set from KDTCmessage when
        // the screen is set up.
        codes = Robolectric.buildActivity(StatoEng_Activity.class).setup().get();
        assertEquals(View.GONE, codes.findViewById(R.id.iv_ok_indicator).getVisibility());
    }
}
