/*
 * Runs the gas station screen against a local Places server. Each test starts the server on a free
 * port and writes its URL to the PLACES_URL preference before any screen is built. search builds
 * Gas_Activity from an intent and alternates real sleeps with looper idles until the loading
 * dialog closes; GblPref.GasValori then holds the rows found. Tests check the row order and
 * distances against a great-circle formula, the widening search radius, the details and navigation
 * intents, and the result code that hands the list to the map.
 */
package pak.PMPiaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import places.PlacesServer;

/** J7: gas stations near the rider from the Places search (local server), details, navigation, map. */
@RunWith(RobolectricTestRunner.class)
public class GasActivityTest {

    // Pontedera centre: the stations of stubs/places/stations.csv lie 0.2 to 20 km from here
    static final String LAT = "43.6630";
    static final String LNG = "10.6330";

    /**
     * A fresh server per test, stopped in stopServer.
     */
    private PlacesServer server;

    @Before
    public void startServer() throws Exception {
        new GblPref(RuntimeEnvironment.getApplication());
        GblPref.ENABLE = true;
        // COUNTGAS is the number of stations the search wants before it stops widening; GasValori
        // is cleared so rows from a previous test can't pass the asserts.
        GblPref.COUNTGAS = 10;
        GblPref.GasValori = null;
        // Port 0 lets the system choose a free port; getUrl reports the address actually bound.
        server = PlacesServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PLACES_URL", server.getUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the screen's search to its end (the loading dialog goes away on success and failure). */
    public static Gas_Activity search(Intent intent) throws InterruptedException {
        Gas_Activity gas = Robolectric.buildActivity(Gas_Activity.class, intent).setup().get();
        // Right after setup, the latest dialog is the loading dialog, and it closes whether the
        // search succeeds or fails.
        Dialog loading = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 60000;
        // The loop ends when the dialog closes or 60 s of real time pass; the assert below tells
        // the two apart.
        while (loading.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("search did not end", loading.isShowing());
        return gas;
    }

    private static Gas_Activity searchAt(String lat, String lng) throws InterruptedException {
        // CHECK is false in every search these tests run.
        return search(new Intent(RuntimeEnvironment.getApplication(), Gas_Activity.class)
                .putExtra("LAT", lat).putExtra("LNG", lng).putExtra("CHECK", false));
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        // Haversine: a = sin²(Δlat/2) + cos lat1 · cos lat2 · sin²(Δlng/2), distance = 2 · 6371 ·
        // asin(√a) km. For example, one degree of latitude gives about 111.19 km.
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    @Test
    public void listsStationsInRangeNearestFirstAndNavigatesToOne() throws Exception {
        Gas_Activity gas = searchAt(LAT, LNG);
        ListView list = (ListView) gas.findViewById(R.id.list1);

        // 20 passes (fewer than COUNTGAS stations found): every gas station within 20 km, no car wash
        String[][] rows = GblPref.GasValori;
        // Eight stations lie within 20 km, fewer than COUNTGAS 10, so the search widens up to its
        // 20 km limit and keeps them all.
        assertEquals(8, rows.length);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Distributore Piazza Garibaldi", rows[0][0]);
        assertEquals("Piazza Garibaldi, Pontedera", rows[0][1]);
        assertEquals("Distributore Porta a Lucca", rows[7][0]);
        double previous = 0;
        for (String[] row : rows) {
            assertFalse(row[0].startsWith("Autolavaggio"));
            // Column 4 is the distance in km; columns 2 and 3 are the station's latitude and
            // longitude.
            double d = Double.parseDouble(row[4]);
            // distance in km from the rider, as the great circle gives it
            assertEquals(km(43.6630, 10.6330, Double.parseDouble(row[2]), Double.parseDouble(row[3])), d, 0.001);
            assertTrue(d >= previous && d <= 20);
            previous = d;
        }
        // The nearest station is about 0.211 km from the rider.
        assertEquals(0.211, Double.parseDouble(rows[0][4]), 0.002);
        // getView with a null convertView builds a fresh row; its second text joins the address
        // and the distance to two decimals with " Km".
        TextView line = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textView2);
        assertEquals("Viale Rinaldo Piaggio, Pontedera 1.09 Km", line.getText().toString());

        // a station: its details, then navigation to it
        list.performItemClick(null, 1, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(gas).getNextStartedActivity();
        assertEquals(DettagliDistributoriView.class.getName(), details.getComponent().getClassName());
        DettagliDistributoriView view = Robolectric.buildActivity(DettagliDistributoriView.class, details).setup().get();
        assertEquals("Stazione di servizio Viale Piaggio",
                ((TextView) view.findViewById(R.id.DettagliCentroAssistenzaNomeTextView)).getText().toString());
        assertEquals("1.09 km", ((TextView) view.findViewById(R.id.DettagliCentroAssistenzaDistanzaTextView)).getText().toString());
        // performClick returns true only when the button has a click listener.
        assertTrue(view.findViewById(R.id.DettaglioCentroAssistenzaMappaButton).performClick());
        assertEquals("google.navigation:q=43.6668,10.6205", shadowOf(view).getNextStartedActivity().getDataString());

        list.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("google.navigation:q=43.6668,10.6205", shadowOf(gas).getNextStartedActivity().getDataString());

        // both map controls hand the list to the map
        gas.MapClick(null);
        // MapClick sets result 1001, which hands the list to the map.
        assertEquals(1001, shadowOf(gas).getResultCode());
        // A fresh screen, so the 1001 checked next comes from the button and not from the earlier
        // MapClick.
        gas = searchAt(LAT, LNG);
        gas.findViewById(R.id.b_map).performClick();
        assertEquals(1001, shadowOf(gas).getResultCode());
    }

    @Test
    public void radiusWidensUntilEnoughStationsAndGivesUpAfterTwentyKm() throws Exception {
        // 1 km: one station; 2 km: three, enough for COUNTGAS 3 (the fourth is 2.7 km away)
        GblPref.COUNTGAS = 3;
        searchAt(LAT, LNG);
        assertEquals(3, GblPref.GasValori.length);
        assertEquals("Distributore Tosco Romagnola Est", GblPref.GasValori[2][0]);
        // The third station, at 1.532 km, is inside the 2 km radius; the fourth, at 2.7 km, is
        // outside it, so three rows remain.
        assertEquals(1.532, Double.parseDouble(GblPref.GasValori[2][4]), 0.002);

        // nothing within 20 km: no list, the "none found" error
        GblPref.GasValori = null;
        // A point far from every station in the server's file, so no radius up to 20 km finds one.
        Gas_Activity gas = searchAt("45.4642", "9.1900");
        // The list never gets an adapter when the search finds nothing.
        assertNull(((ListView) gas.findViewById(R.id.list1)).getAdapter());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The error dialog's text is the lb_end string resource.
        assertEquals(gas.getString(R.string.lb_end), shadowOf(error).getMessage().toString());
    }
}
