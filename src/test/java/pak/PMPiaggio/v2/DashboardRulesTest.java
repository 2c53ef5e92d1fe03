/*
 * Opens DashboardActivity under Robolectric, sets the static Filters fields by hand and waits for
 * the screen to reflect them. Every test starts from the same static state built in startedApp:
 * vehicle 512, speed limit 50, roll limit 30, no stored corner choices, the watched filters at
 * zero and a running CTimers. stopTimers cancels those timers and the bottom bar's status check,
 * so nothing from one test keeps running into the next. Values reach the views later than they are
 * set, so each assertion on them goes through await, which polls while both the main looper and
 * wall time move on.
 */
package pak.PMPiaggio.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pak.Functions.CTimers;
import pak.Functions.Filters;
import pak.PMPiaggio.BlueDashMethod;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.Legal_note_Act;
import pak.PMPiaggio.Pref_Activity;
import pak.PMPiaggio.R;
import pak.PMPiaggio.StatoEng_Activity;
import pak.PMPiaggio.Trip_Activity;
import pak.PMPiaggio.v2.dash.RollFragment;
import pak.Utils.GPSTracker;

/**
 * What the dashboard does with the values CTimers hands it (here set straight into Filters'
 * outputs, no device): touch lock, screens of the bottom bar and the timers after the map,
 * corners and units, speed and roll alarms, tyre calibration.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and replaced on each call; after a destroy and reopen these hold the new
     * dashboard.
     */
    private ActivityController<DashboardActivity> controller;
    private DashboardActivity dash;

    @Before
    public void startedApp() {
        new GblPref(app);
        GblPref.SetPreferences(true, "", "", "");
        GblPref.SetPreferences(false, "VEICHLE", "512", "Int");
        GblPref.SetPreferences(false, "SPEEDLIMIT", "50", "Int");
        GblPref.SetPreferences(false, "GRAVILIMIT", "30", "Int");
        // Drops corner choices a previous test stored, so each dashboard starts from the default
        // corners; the corner test writes its own choices after this runs.
        app.getSharedPreferences("corners", 0).edit().clear().commit();
        GblPref.datiUtenteCorrenti = null;
        // Read back after the writes, the same pattern the corner test uses after its own
        // SetPreferences.
        GblPref.ReadPreferences();
        GblPref.errorMessage = "";
        GblPref.close = false;
        GblPref.gps = new GPSTracker(app);
        GblPref.Bd = new BlueDashMethod(app);
        GblPref.Tmr = new CTimers(app);
        GblPref.Tmr.StarTimers();
        // Chained assignment zeroes all three, so speed 0 and roll 0 start below the 50 and 30
        // limits set above.
        Filters.speed_filter = Filters.gravity_filter = Filters.water_temp_filter = 0;
    }

    @After
    public void stopTimers() {
        GblPref.Tmr.CancelTimers();
        BottomBarFragment.StopCheckStatus();
    }

    private void open() {
        // setup() runs create, start and resume, leaving the dashboard resumed and ready for
        // clicks and touches.
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        dash = controller.get();
    }

    /**
     * Each pass advances the paused main looper by 20 ms and also sleeps 20 ms of wall time, so a
     * condition fed by either clock can come true; after 15 s of wall time it fails with the given
     * label.
     */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * id picks the corner layout and view picks the field inside it: title, text1 or text2.
     */
    private String corner(int id, int view) {
        return ((TextView) dash.findViewById(id).findViewById(view)).getText().toString();
    }

    private boolean touchBlocked() {
        // A down event at (5, 5) on the disable_touch overlay; dispatchTouchEvent returns true
        // when the event is consumed, which the tests read as the lock being on.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0);
        return dash.findViewById(R.id.disable_touch).dispatchTouchEvent(down);
    }

    @Test
    public void touchLockBottomBarAndUpdatesAfterTheMap() throws Exception {
        open();
        // 30 km/h must turn GblPref.ENABLE off and make the overlay consume touches; 3 km/h must
        // undo both, so the flag and the view are checked together.
        Filters.speed_filter = 30;
        await("touch lock", () -> !GblPref.ENABLE && touchBlocked());
        Filters.speed_filter = 3;
        await("touch free", () -> GblPref.ENABLE && !touchBlocked());

        // icons and screens are parallel: the click on icons[i] must start screens[i].
        int[] icons = { R.id.iv_trips, R.id.iv_warnings, R.id.iv_manuals, R.id.iv_help, R.id.iv_info, R.id.iv_settings, R.id.iv_map };
        Class<?>[] screens = { Trip_Activity.class, StatoEng_Activity.class, PdfActivity.class, AppManualPdfActivity.class,
                Legal_note_Act.class, Pref_Activity.class, Navi_Activity_v2.class };
        Intent next = null;
        for (int i = 0; i < icons.length; i++) {
            dash.findViewById(icons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is matched to
            // its own intent; after the loop next holds the map's intent because iv_map comes
            // last.
            next = shadowOf(dash).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }

        controller.pause();
        ActivityController<Navi_Activity_v2> map = Robolectric.buildActivity(Navi_Activity_v2.class, next).setup();
        map.pause();
        // Speed changes only while the map is paused, so the dashboard can show 45 only if its
        // updates go on after it resumes.
        Filters.speed_filter = 45;
        map.stop();
        controller.resume();
        await("speed after the map", () -> DashboardActivity.FRAGMENTS_VALUES.get(pak.PMPiaggio.v2.dash.SpeedFragment.class) == 45f);
    }

    @Test
    public void cornersKeepTheirChoiceShowUnitsAndAlarmsComparePastLimits() throws Exception {
        GblPref.SetPreferences(false, "UNITMEASURE", "true", "Bool");
        GblPref.ReadPreferences();
        app.getSharedPreferences("corners", 0).edit()
                .putString("corner_title_" + R.id.ll_top_left, app.getString(R.string.label_speed))
                .putString("corner_title_" + R.id.ll_top_right, app.getString(R.string.label_water_temp)).commit();
        open();
        dash.findViewById(R.id.ll_bottom_left).performClick();          // Roll -> next free title
        String picked = corner(R.id.ll_bottom_left, android.R.id.title);
        assertEquals(app.getString(R.string.label_acc), corner(R.id.ll_bottom_right, android.R.id.title));
        assertEquals(app.getString(R.string.label_fuel_inst), picked);

        Filters.speed_filter = 60;                                        // km/h
        Filters.water_temp_filter = 90;
        Filters.fuelConsumption_kml_filter = 25;
        // Roll -35 counts by its size: 35 is past the roll limit of 30.
        Filters.gravity_filter = -35;
        // Imperial units are on: 60 km/h / 1.609 ≈ 37.3 mph, 90 °C × 9/5 + 32 = 194.0 °F, and 25
        // km/l × 2.352 ≈ 58.8 mpg in the bottom-left fuel corner.
        await("mph", () -> corner(R.id.ll_top_left, android.R.id.text2).equals("37.3"));
        assertEquals("mph", corner(R.id.ll_top_left, android.R.id.text1));
        assertEquals("194.0", corner(R.id.ll_top_right, android.R.id.text2));
        assertEquals("58.8", corner(R.id.ll_bottom_left, android.R.id.text2));
        assertTrue(dash.findViewById(R.id.iv_velocity).isEnabled());     // 60 km/h past 50 km/h
        assertTrue(dash.findViewById(R.id.iv_roll).isEnabled());         // 35 deg past 30

        // Limits now above the readings, 70 > 60 km/h and 39 > 35 deg, so both alarms must switch
        // off once the dashboard has paused and resumed.
        GblPref.SPEED = 70;                                               // set in the settings screen
        GblPref.GRAVI = 39;
        controller.pause().resume();
        await("alarms off", () -> !dash.findViewById(R.id.iv_velocity).isEnabled() && !dash.findViewById(R.id.iv_roll).isEnabled());

        // A full destroy and a fresh open show that the clicked bottom-left choice was stored, not
        // only held in the view.
        controller.pause().stop().destroy();
        open();
        assertEquals(picked, corner(R.id.ll_bottom_left, android.R.id.title));
    }

    @Test
    public void tyreCalibrationRunsOnlyAtSteadyMidSpeed() throws Exception {
        open();
        Filters.speed_filter = 60;
        // Rear 60.24 against front 60 is a 0.4% difference; zero acceleration keeps the ride
        // steady.
        Filters.rearspeed_filter = 60.24;
        Filters.frontspeed_filter = 60;
        Filters.acc_filter2 = 0;
        View tyres = dash.findViewById(R.id.iv_tyres);
        tyres.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        await("calibrating", () -> Filters.stato_pneumatici == 1);        // held 2 s
        tyres.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Thread.sleep(1000);
        assertEquals(1, Filters.stato_pneumatici);                        // too fast to calibrate
        // With the press already released, dropping to 30 km/h lets the pending calibration run to
        // the end.
        Filters.speed_filter = 30;
        await("calibrated and stored", () -> Filters.stato_pneumatici == 2       // 200 steady steps
                && !GblPref.preferences.getString("REARRADIUS", "").isEmpty());
        // 60.24 / 60 − 1 = 0.004 and 0.985^200 ≈ 0.049, so the expected radius is 2826 × (1 +
        // 0.004 × 0.951) ≈ 2836.8.
        assertEquals(2826 * (1 + 0.004 * (1 - Math.pow(0.985, 200))), GblPref.Bd.Filter.rear_radius, 0.01);
    }

    /** A tyre press that is cancelled, not released, starts no calibration. */
    @Test
    public void cancelledTyrePressStartsNothing() throws Exception {
        open();
        // Starts calibrated, so any calibration started by the press would show as a change from
        // 2.
        Filters.stato_pneumatici = 2;
        View tyres = dash.findViewById(R.id.iv_tyres);
        tyres.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tyres.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        long end = System.currentTimeMillis() + 1600;                     // past the 2nd counter tick
        // await rather than Thread.sleep, so work posted to the main looper also runs during the
        // wait.
        await("a while", () -> System.currentTimeMillis() > end);
        assertEquals(2, Filters.stato_pneumatici);
    }

    /**
     * The dashboard opened again for a vehicle of the other group has a page for each title; a
     * closed dashboard's ASR timer no longer touches its views.
     */
    @Test
    public void reopenedForTheOtherGroupPagesFollowTitlesAndAClosedOneStopsItsTimers() throws Exception {
        // Both vehicle groups are opened in turn; each dashboard is destroyed before the next one
        // opens.
        for (int vehicle : new int[]{512, 311}) {
            GblPref.vehicleSelected = vehicle;
            open();
            int titles = ((ViewGroup) dash.findViewById(R.id.lvp_titles)).getChildCount() / 10;
            assertEquals(vehicle == 512 ? 14 : 12, titles);
            assertEquals(titles, ((ViewPager) dash.findViewById(R.id.lvp_dash)).getAdapter().getCount() - 2);
            controller.pause().stop().destroy();
        }
        open();
        // The view is looked up before destroy and kept, so the last assertion reads the destroyed
        // dashboard's own indicator.
        View asr = dash.findViewById(R.id.layout_asr_indicator);
        GblPref.Bd.Filter.asr_state = 1;
        await("ASR off", () -> asr.getVisibility() == View.INVISIBLE);
        controller.pause().stop().destroy();
        // Setting asr_state back to 0 after destroy would change the indicator on any timer still
        // running; the 300 ms wait gives such a timer time to act.
        GblPref.Bd.Filter.asr_state = 0;
        long end = System.currentTimeMillis() + 300;
        await("a while", () -> System.currentTimeMillis() > end);
        assertEquals(View.INVISIBLE, asr.getVisibility());
    }

    /** A roll reading that comes before the page's first resume shows as text only. */
    @Test
    public void rollReadingBeforeTheFirstResume() {
        // Created and started but never resumed, so the fragment is added to a host short of its
        // first resume.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).create().start().get();
        RollFragment roll = new RollFragment();
        roll.setArguments(new Bundle());
        // commitNow attaches the fragment at once, so it has a view before onValueChanged is
        // called.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, roll).commitNow();
        // -12 shows as 12.0: the reading is shown without its sign.
        roll.onValueChanged(-12f);
        assertEquals("12.0", ((TextView) roll.getView().findViewById(android.R.id.text1)).getText().toString());
    }
}
