/*
 * Runs the data logger end to end starting from the settings screen. Ticking the logger checkbox
 * creates one log file under PMPiaggio_log, rows are appended while GblPref.LATITUDINE creeps
 * north, and unticking stops them. The log manager then lists that file, mails it as a content URI
 * and opens it in Telemetry_Activity, which reads the rows back, draws a route point and marker
 * per second and moves its readouts with the slider. deviceWithStorage fixes the static state
 * every step reads; LogRulesTest reuses ride, click and namedNetworks.
 */
package pak.PMPiaggio.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pak.Functions.CTimers;
import pak.Functions.Filters;
import pak.PMPiaggio.BlueDashMethod;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.Pref_Activity;
import pak.PMPiaggio.R;

/** J9: the settings' logger writes the ride every 200 ms; the log manager mails it and Telemetry replays it. */
@RunWith(RobolectricTestRunner.class)
public class DataLoggerJobTest {

    /**
     * The 16 semicolon-separated columns in the order each row fills them: 0 clock, 1–9 the ride
     * values, 10–11 position, 12–15 ASR, water temperature, efficiency and slip.
     */
    static final String HEADER = "CLOCK (s);RPM;THROTTLE (%);SPEED (Km/h);ACCELERATION (g);ROLL (deg);"
            + "CRANK TORQUE (Nm);CRANK POWER (kW);INST_FUEL_CONSUMPTION (km/l);FORWARD_THRUST (Kgf);"
            + "LATITUDE;LONGITUDE;ASR;WATER TEMP(C);INST. EFF.;ACC SLIP";

    private Application app;

    @Before
    public void deviceWithStorage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new GblPref(app);
        GblPref.vehicleSelected = 311;
        // Metric units, so the log holds the ride's km/h and °C values unconverted.
        GblPref.UNITMEASURE = false;
        // Logger off and no open writer, so the first checkbox click in the test turns logging on.
        GblPref.DATALOGGER = false;
        GblPref.fileWriter = null;
        GblPref.Bd = new BlueDashMethod(app);
        GblPref.Tmr = new CTimers(app);
        namedNetworks(app);
        // FileProvider keeps its roots in a static cache: drop the last test's storage folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ride();
    }

    /** The ride's filtered values as the filters leave them; each row of the log holds them. */
    static void ride() {
        // Each value has its own decimals so a column can be traced to its field; rows write them
        // with two decimals, 4321.5 becoming 4321.50.
        Filters.rpm_filter = 4321.5;
        Filters.farfalla_datalog = 37.25;
        Filters.speed_filter = 52.4;
        Filters.acc_filter = 0.12;
        Filters.gravity_filter = -15.5;
        Filters.torque_filter = 21.3;
        Filters.potenza_filter = 9.75;
        Filters.fuelConsumption_kml_filter = 28.4;
        Filters.thrust_filter = 33.0;
        Filters.asr_state = 1;
        Filters.water_temp_filter = 85.0;
        Filters.slip_filter = 2.5;
        GblPref.Bd.Filter.efficienza_inst = 64.0;
        // Latitude is the only value the ride test then changes, so rows differ only in clock and
        // column 10.
        GblPref.LATITUDINE = 45.4642;
        GblPref.LONGITUDINE = 9.19;
    }

    static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, such as opening the next dialog or starting an
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's networks as a device names them (the shadow leaves the names out). */
    static void namedNetworks(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }

    @Test
    public void loggedRideIsListedMailedAndReplayed() throws Exception {
        Pref_Activity pref = Robolectric.buildActivity(Pref_Activity.class).setup().get();
        CheckBox logger = pref.findViewById(R.id.CheckBox04);
        logger.performClick();
        File dir = new File(Environment.getExternalStorageDirectory(), "PMPiaggio_log");
        // Storage is fresh for each test, so the folder should hold just this log, named with its
        // start time as yyyyMMdd_HH-mm-ss.
        File log = dir.listFiles()[0];
        assertTrue(log.getName(), log.getName().matches("logfile_\\d{8}_\\d\\d-\\d\\d-\\d\\d\\.txt"));

        // ride on for a couple of seconds, moving north
        long end = System.currentTimeMillis() + 5000;
        // 13 lines is the header plus 12 rows, about 2.4 s at one row per 200 ms; each 20 ms pass
        // moves 0.00005 deg north, and the 5 s cap ends the loop if rows stop coming.
        while (Files.readAllLines(log.toPath()).size() < 13 && System.currentTimeMillis() < end) {
            GblPref.LATITUDINE += 0.00005;
            Thread.sleep(20);
        }
        logger.performClick();
        List<String> lines = Files.readAllLines(log.toPath());
        assertTrue("rows " + lines.size(), lines.size() >= 13);
        assertEquals(HEADER, lines.get(0));
        // 450 ms covers two more 200 ms periods; an unchanged line count shows the second click
        // stopped the rows.
        Thread.sleep(450);
        assertEquals("logger off stops the rows", lines.size(), Files.readAllLines(log.toPath()).size());
        int rows = lines.size() - 1;

        // the log manager lists it; mail hands the file over as a content URI
        LogManagerActivity manager = Robolectric.buildActivity(LogManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        // Selects the only row; mail and telemetry both act on the selection.
        list.performItemClick(null, 0, 0);
        manager.findViewById(R.id.btn_mail).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog());
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(manager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        // Querying the content URI through the resolver shows it stands for the same file name and
        // byte size.
        try (Cursor c = app.getContentResolver().query(attachment, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(log.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(log.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        manager.findViewById(R.id.btn_telemetry).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog());
        Intent open = shadowOf(manager).getNextStartedActivity();
        assertEquals(log.getName(), open.getStringExtra("nameFile"));
        Telemetry_Activity telemetry = Robolectric.buildActivity(Telemetry_Activity.class, open).setup().get();

        // every logged row comes back with the ride's values
        List<String[]> data = telemetry.readCsv(telemetry, log.getPath());
        assertEquals(rows, data.size());
        for (int i = 0; i < rows; i++) {
            String[] r = data.get(i);
            // Row i's clock is 0.2 × (i + 1) with three decimals: row 0 is 0.200, row 4 is 1.000.
            assertEquals(String.format(Locale.US, "%.3f", 0.2 * (i + 1)), r[0]);
            assertArrayEquals(new String[]{"4321.50", "37.25", "52.40", "0.12", "-15.50", "21.30", "9.75",
                    "28.40", "33.00"}, java.util.Arrays.copyOfRange(r, 1, 10));
            assertEquals("9.19", r[11]);
            assertArrayEquals(new String[]{"1.00", "85.00", "64.00", "2.50"}, java.util.Arrays.copyOfRange(r, 12, 16));
        }

        // the route: one point a second from the second row on
        GoogleMap map = ((SupportMapFragment) telemetry.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Route point n comes from data row 1 + 5n: rows 1, 6, 11, five 200 ms rows apart, one
        // second.
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertTrue(route.size() >= 2);
        for (int n = 0; n < route.size(); n++)
            assertEquals(new LatLng(Double.parseDouble(data.get(1 + 5 * n)[10]), 9.19), route.get(n));
        assertTrue(route.get(1).latitude > route.get(0).latitude);
        // One marker per route point, and only the first is visible before the slider moves.
        assertEquals(route.size(), map.getMarkers().size());
        assertTrue(map.getMarkers().get(0).isVisible());

        SeekBar slider = telemetry.findViewById(R.id.seekBar);
        assertEquals(route.size() - 1, slider.getMax());
        // Step 1 picks route point 1, data row 6 at clock 1.4 s; rpm 4321.5 shows rounded as 4322,
        // speed and roll with one decimal, and the visible marker moves to point 1.
        slider.setProgress(1);
        assertEquals("52.4", text(telemetry, R.id.tv_telemetry_2));
        assertEquals("-15.5", text(telemetry, R.id.tv_telemetry_3));
        assertEquals("4322", text(telemetry, R.id.tv_telemetry_4));
        assertEquals("28.4", text(telemetry, R.id.tv_telemetry_7));
        assertTrue(map.getMarkers().get(1).isVisible());
        assertFalse(map.getMarkers().get(0).isVisible());
        String t = log.getName().substring(17, 25);     // HH-mm-ss; row 6 is 1.4 s later
        // The expected hour is the name's start time plus one whole second, carried into minutes
        // and hours: 10-00-59 gives 36059 + 1 = 36060 s, shown as 10:01:00.
        int secs = Integer.parseInt(t.substring(0, 2)) * 3600 + Integer.parseInt(t.substring(3, 5)) * 60
                + Integer.parseInt(t.substring(6, 8)) + 1;
        assertEquals(String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60),
                text(telemetry, R.id.tv_hour));
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
