/*
 * Exercises the settings screen against GblPref's stored preferences. Each test starts from
 * vehicle 311 with new BlueDashMethod and CTimers instances, works the check boxes and seek bars,
 * answers the confirmation dialog, then checks static fields, labels, the log file and what a
 * later ReadPreferences or a new screen shows. The touch box runs opposite to ENTOUCH: ticked
 * means touch stays locked while riding, and unticking takes effect only after the positive
 * answer. Speed and roll limits read OFF at their top ends, 180 and 40, which are also the values
 * read on a fresh start.
 */
package pak.PMPiaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pak.Functions.CTimers;
import pak.Functions.Filters;
import pak.PMPiaggio.v2.DashboardActivity;
import pak.PMPiaggio.v2.pmp2.Pmp2DeviceListActivity;
import pak.Utils.GPSTracker;

/** J11: each setting made on the settings screen is stored and read back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

    /**
     * The test application, reused when GblPref is rebuilt mid-test.
     */
    private Application app;

    /** A fresh start after a vehicle pick, as the start screen does it. */
    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        new GblPref(app);
        // Together with the next line, stores only a vehicle code before reading, so every other
        // field starts from its default.
        GblPref.SetPreferences(true, "", "", "");
        GblPref.SetPreferences(false, "VEICHLE", "311", "Int");
        GblPref.ReadPreferences();
        // Bd and Tmr are replaced before each test, so objects from an earlier test are not
        // reused.
        GblPref.Bd = new BlueDashMethod(app);
        GblPref.Tmr = new CTimers(app);
    }

    @After
    public void stopLog() {
        // Runs after every test, including those that tick the data logger.
        GblPref.Tmr.StopTimer_log();
    }

    private static CheckBox box(Pref_Activity p, int id) {
        return (CheckBox) p.findViewById(id);
    }

    private static String label(Pref_Activity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button of the most recent dialog.
     */
    private static void answer(int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(button).performClick();
        // The click's work may be posted, so the main looper is idled before the test reads the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everySettingIsStoredAndReadBackOnTheNextStart() throws Exception {
        ActivityController<Pref_Activity> c = Robolectric.buildActivity(Pref_Activity.class).setup();
        Pref_Activity pref = c.get();
        // Ticked on a fresh start, and roll at its default 40 shows OFF.
        assertTrue(box(pref, R.id.CheckBox01).isChecked());            // touch locked while riding
        assertEquals("OFF", label(pref, R.id.sbbar_roll_lbl));

        box(pref, R.id.CheckBox01).setChecked(false);                  // unlock: asks first
        answer(DialogInterface.BUTTON_POSITIVE);
        box(pref, R.id.CheckBox02).setChecked(true);                   // find my bike
        box(pref, R.id.CheckBox03).setChecked(true);                   // arrows
        box(pref, R.id.CheckBox04).setChecked(true);                   // data logger: opens a log file
        box(pref, R.id.CheckBox0400).setChecked(true);                 // mph
        ((SeekBar) pref.findViewById(R.id.sbBar_vel)).setProgress(90);
        ((SeekBar) pref.findViewById(R.id.sbBar_roll)).setProgress(30);
        // Progress 90 is km/h, about 55.9 mph; the label expected is 55, not 56.
        assertEquals("55 mph", label(pref, R.id.sbbar_vel_lbl));
        assertEquals("30 deg", label(pref, R.id.sbbar_roll_lbl));
        // Ticking the data logger created a file named logfile_, eight digits, an underscore, a
        // time in the GetTimeNow form, and .txt.
        assertTrue(GblPref.file.getName().matches("logfile_\\d{8}_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        // Flushed so the header written so far is on disk before it is read.
        GblPref.fileWriter.flush();
        // The header's first columns are the clock in seconds and RPM.
        assertTrue(new String(Files.readAllBytes(GblPref.file.toPath())).startsWith("CLOCK (s);RPM;"));

        pref.findViewById(R.id.bt_router).performClick();
        Intent router = shadowOf(pref).getNextStartedActivity();
        // The router button opens the PMP2 device list.
        assertEquals(Pmp2DeviceListActivity.class.getName(), router.getComponent().getClassName());

        pref.ClickMenuBarsx(null);
        // ClickMenuBarsx leaves result code 10 and finishes the screen.
        assertEquals(10, shadowOf(pref).getResultCode());
        assertTrue(pref.isFinishing());
        // Walking these steps by hand lets whatever the screen does on its way out run before the
        // next start is simulated.
        c.pause().stop().destroy();                                    // what finish() leads to

        // next start: the fields come back from the stored preferences only
        GblPref.ENTOUCH = GblPref.FINDMYBIKE = GblPref.ARROWCHECK = GblPref.DATALOGGER = GblPref.UNITMEASURE = false;
        // With the line above, every field is set away from what was stored and the preferences
        // handle is dropped, so a new GblPref must read them back from storage.
        GblPref.SPEED = 180;
        GblPref.GRAVI = 40;
        GblPref.fileWriter = null;
        GblPref.file = null;
        GblPref.preferences = null;
        new GblPref(app);
        GblPref.ReadPreferences();
        assertTrue(GblPref.ENTOUCH);
        assertTrue(GblPref.FINDMYBIKE);
        assertTrue(GblPref.ARROWCHECK);
        assertTrue(GblPref.DATALOGGER);
        assertTrue(GblPref.UNITMEASURE);
        assertEquals(90, GblPref.SPEED, 0);
        assertEquals(30, GblPref.GRAVI, 0);

        Pref_Activity again = Robolectric.buildActivity(Pref_Activity.class).setup().get();
        // Unticked, since ENTOUCH was stored as true.
        assertFalse(box(again, R.id.CheckBox01).isChecked());
        assertTrue(box(again, R.id.CheckBox02).isChecked());
        assertTrue(box(again, R.id.CheckBox03).isChecked());
        assertTrue(box(again, R.id.CheckBox04).isChecked());
        assertTrue(box(again, R.id.CheckBox0400).isChecked());
        assertEquals(90, ((SeekBar) again.findViewById(R.id.sbBar_vel)).getProgress());
        assertEquals(30, ((SeekBar) again.findViewById(R.id.sbBar_roll)).getProgress());
        // The new screen shows the stored 90 km/h the same way, as 55 mph.
        assertEquals("55 mph", label(again, R.id.sbbar_vel_lbl));
        // Unticking with fileWriter null must still clear DATALOGGER.
        box(again, R.id.CheckBox04).setChecked(false);                 // this run has no log file to close
        assertFalse(GblPref.DATALOGGER);
    }

    @Test
    public void aLogFileThatCannotBeOpenedUnticksTheLogger() throws Exception {
        // Mounted storage lets the screen try to make its log folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Pref_Activity pref = Robolectric.buildActivity(Pref_Activity.class).setup().get();
        // A plain file takes the folder's name, so the folder cannot be created there.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PMPiaggio_log").createNewFile());  // no folder: no log file
        box(pref, R.id.CheckBox04).setChecked(true);
        // The screen unticks the box itself and shows an alert.
        assertFalse(box(pref, R.id.CheckBox04).isChecked());
        assertFalse(GblPref.DATALOGGER);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void touchAllowedWhileRidingGivesTheDashboardItsTaps() throws Exception {
        GblPref.gps = new GPSTracker(app);
        GblPref.Tmr.StarTimers();
        Filters.speed_filter = 30;                                     // riding: CTimers locks touch
        // Up to 500 rounds of 20 ms, about 10 s; both the looper clock and real time move, since
        // the timers run on their own threads, and the loop ends once ENABLE turns false.
        for (int i = 0; i < 500 && GblPref.ENABLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A speed of 30 must have locked touch before the setting is changed.
        assertFalse(GblPref.ENABLE);
        Pref_Activity pref = Robolectric.buildActivity(Pref_Activity.class).setup().get();
        box(pref, R.id.CheckBox01).setChecked(false);
        // With touch locked by riding, the user allows touch anyway and confirms.
        answer(DialogInterface.BUTTON_POSITIVE);

        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0);
        // The disable_touch view must pass the tap on even though ENABLE is still false.
        assertFalse(dash.findViewById(R.id.disable_touch).dispatchTouchEvent(tap));   // not swallowed
        // Cancelled so the started timers stop with the test.
        GblPref.Tmr.CancelTimers();
    }

    @Test
    public void touchStaysLockedUnlessConfirmedLimitsOffAtTheEndsAndNeverZero() {
        ActivityController<Pref_Activity> c = Robolectric.buildActivity(Pref_Activity.class).setup();
        Pref_Activity pref = c.get();
        CheckBox touch = box(pref, R.id.CheckBox01);
        touch.setChecked(false);
        // A negative answer keeps the box ticked and ENTOUCH false.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(touch.isChecked());
        assertFalse(GblPref.ENTOUCH);

        SeekBar speed = (SeekBar) pref.findViewById(R.id.sbBar_vel);
        SeekBar roll = (SeekBar) pref.findViewById(R.id.sbBar_roll);
        speed.setProgress(120);
        // Units are km/h here, since UNITMEASURE keeps its default.
        assertEquals("120 km/h", label(pref, R.id.sbbar_vel_lbl));
        speed.setProgress(0);                                          // 0 is no limit to keep
        // SPEED keeps the last nonzero choice, 120.
        assertEquals(120, GblPref.SPEED, 0);
        speed.setProgress(180);
        assertEquals("OFF", label(pref, R.id.sbbar_vel_lbl));
        roll.setProgress(40);
        assertEquals("OFF", label(pref, R.id.sbbar_roll_lbl));

        // Only pause is run before the stored values are read back.
        c.pause();
        // The read must give the last choices: touch locked and both limits at their off ends.
        GblPref.ReadPreferences();
        assertFalse(GblPref.ENTOUCH);
        assertEquals(180, GblPref.SPEED, 0);
        assertEquals(40, GblPref.GRAVI, 0);
    }
}
