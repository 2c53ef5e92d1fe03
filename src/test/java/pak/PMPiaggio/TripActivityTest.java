/*
 * Stores a ride's totals, reads them back as the app does at start, and checks that Trip_Activity
 * shows them after its first refresh, in km or miles as UNITMEASURE says. Resetting clears the
 * totals both in memory and in storage unless touch is locked. The log manager button opens
 * LogManagerActivity only once the log folder exists. Leaving the screen and letting a refresh
 * come due must not throw.
 */
package pak.PMPiaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pak.Functions.CTimers;
import pak.PMPiaggio.v2.LogManagerActivity;

/** J5: the trip computer shows the ride's totals kept by Filters, resets them, opens the log manager. */
@RunWith(RobolectricTestRunner.class)
public class TripActivityTest {

    /**
     * The test application, set before each test.
     */
    private Application app;

    /** A ride so far, as Filters.saveDataInDefaults left it, read back on start as the app does. */
    @Before
    public void rideSoFar() {
        app = RuntimeEnvironment.getApplication();
        new GblPref(app);
        GblPref.SetPreferences(true, "", "", "");
        GblPref.SetPreferences(false, "VEICHLE", "311", "Int");
        GblPref.SetPreferences(false, "TOTALDIST", "120.5", "Double");
        GblPref.SetPreferences(false, "SPEEDMAX", "88.0", "Double");
        GblPref.SetPreferences(false, "SPEEDMEDIA", "42.3", "Double");
        GblPref.SetPreferences(false, "FUELCONSTOT", "4.0", "Double");
        GblPref.SetPreferences(false, "ROLLIOMAX", "31.5", "Double");
        GblPref.SetPreferences(false, "SVEGSX", "2", "Int");
        // Cleared so ReadPreferences builds the array from the values just stored.
        GblPref.datiUtenteCorrenti = null;
        GblPref.ReadPreferences();
        GblPref.Bd = new BlueDashMethod(app);
        // Fresh BlueDashMethod and CTimers before each test; the reset checks below read totals
        // through Bd's Filter.
        GblPref.Tmr = new CTimers(app);
        // ENABLE true means touch is allowed, which the reset needs.
        GblPref.ENABLE = true;
        // Kilometres unless a test switches to miles.
        GblPref.UNITMEASURE = false;
    }

    private static String text(Trip_Activity trip, int id) {
        return ((TextView) trip.findViewById(id)).getText().toString();
    }

    /** Lets the 3 s refresh (a Timer thread) post its first tick, then runs it. */
    private static Trip_Activity open() throws InterruptedException {
        Trip_Activity trip = Robolectric.buildActivity(Trip_Activity.class).setup().get();
        // 300 ms of real time lets the Timer thread post its tick; idling then runs it on the main
        // looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return trip;
    }

    @Test
    public void tripShowsTheRideResetsItAndOpensTheLogs() throws Exception {
        Trip_Activity trip = open();
        assertEquals("120.5", text(trip, R.id.TrpDistnmb));
        assertEquals("88.0", text(trip, R.id.TrpMaxVelnmb));
        assertEquals("42.3", text(trip, R.id.TrpVelMdnmb));
        // 120.5 / 4 = 30.125, shown with one decimal as 30.1.
        assertEquals("30.1", text(trip, R.id.TrpConsMdnmb));         // 120.5 km / 4 l
        assertEquals("31.5", text(trip, R.id.TrpAngPiegNmb));
        assertEquals("Km", text(trip, R.id.TrpDistUm));

        trip.Clickreset(null);
        // The shown distance drops to zero at once.
        assertEquals("0.0", text(trip, R.id.TrpDistnmb));
        // The running total in Filter is cleared as well.
        assertEquals(0, GblPref.Bd.Filter.distanzaTotale, 0);
        GblPref.datiUtenteCorrenti = null;
        GblPref.ReadPreferences();                                     // the next start
        assertEquals(0, GblPref.datiUtenteCorrenti[0], 0);
        assertEquals(0, GblPref.datiUtenteCorrenti[1], 0);
        assertEquals(0, GblPref.datiUtenteCorrenti[2], 0);
        // Slots 0, 1, 2 and 9 are trip totals and read back as zero.
        assertEquals(0, GblPref.datiUtenteCorrenti[9], 0);
        assertEquals(2, GblPref.datiUtenteCorrenti[11], 0);            // arrow alarms are not trip totals

        File logs = new File(Environment.getExternalStorageDirectory(), "PMPiaggio_log");
        trip.findViewById(R.id.file_manager).performClick();           // no logs yet: says so
        // An alert appears instead of a new screen.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(trip).getNextStartedActivity());
        // mkdirs returns true only if it made the folder, so it did not exist before.
        assertTrue(logs.mkdirs());
        trip.findViewById(R.id.file_manager).performClick();
        assertEquals(LogManagerActivity.class.getName(),
                shadowOf(trip).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void milesWhenAskedNoResetWhileRidingNoRefreshAfterLeaving() throws Exception {
        GblPref.UNITMEASURE = true;
        ActivityController<Trip_Activity> c = Robolectric.buildActivity(Trip_Activity.class).setup();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Trip_Activity trip = c.get();
        // 120.5 km shows as 74.8 mi, and 88 km/h as 54.7 mph on the next line.
        assertEquals("74.8", text(trip, R.id.TrpDistnmb));             // 120.5 km
        assertEquals("54.7", text(trip, R.id.TrpMaxVelnmb));
        assertEquals("70.9", text(trip, R.id.TrpConsMdnmb));           // 30.1 km/l in mpg
        assertEquals("mi", text(trip, R.id.TrpDistUm));
        assertEquals("mph", text(trip, R.id.TrpMaxVelUm));
        assertEquals("mpg", text(trip, R.id.TrpConsMdUm));

        GblPref.ENABLE = false;                                        // riding: touch locked
        // Reset has no effect while ENABLE is false, so the total stays at the stored 120.5.
        trip.Clickreset(null);
        assertEquals(120.5, GblPref.Bd.Filter.distanzaTotale, 0);

        c.pause().stop().destroy();
        Thread.sleep(3200);                                            // past the next 3 s refresh
        // No assertion follows: the test passes as long as running the late tick after the screen
        // is destroyed throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
