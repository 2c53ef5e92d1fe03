/*
 * Checks the error and warning dialogs that FinActivity shows, the closing TCActivity and the
 * bottom bar's navigation. Tests drive the menu or the start screen until it opens FinActivity,
 * capture that intent and build FinActivity from it. They then press a dialog button and check the
 * result code, whether the screen finishes, and the GblPref flags. reset runs before and after
 * each test because these flags are static, and the first test also calls it midway to start its
 * second half clean.
 */
package pak.PMPiaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pak.PMPiaggio.v2.BottomBarFragment;
import pak.PMPiaggio.v2.DashboardActivity;
import pak.PMPiaggio.v2.SplashActivity;
import standin.bluedash.BlueDashDongle;

/** J13 error and warning screens, the closing screen; J14 legal notes from the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class EndScreensTest {

    /**
     * Set only by the low-range test; detach skips it when null.
     */
    private BlueDashDongle dongle;

    @After
    public void detach() {
        if (dongle != null) dongle.detach();
    }

    @Before
    @After
    public void reset() {
        GblPref.errorMessage = "";
        GblPref.close = false;
        GblPref.closeVBatt = false;
        GblPref.DashActive = false;
        GblPref.AUTONOMIA_WARN = false;
        GblPref.ENABLE = true;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The same polling as a while loop: a 30 s deadline, 20 ms of virtual looper time per pass
        // and a 20 ms real sleep in the loop's update step.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog that was posted during setup is already shown when the latest
        // one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int button) {
        // Idles after the click so the finish calls, the started screens and the results it posts
        // are in place before the asserts.
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog d) {
        // The shadow returns the dialog's message as a CharSequence; toString allows string
        // comparison.
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void connectionTimeoutCloseEndsTheAppContinueGoesOnOffline() throws Exception {
        GblPref.CONNECTEDMODE = true;                                   // waiting for the vehicle's data...
        GblPref.NOTERR = true;
        GblPref.ERRKO = false;
        // 501 ticks of 50 ms is just past the 25 s (500 ticks) the menu waits, so its next check
        // raises the error.
        GblPref.countext = 501;                                         // ...for too long
        ActivityController<Menu_Activity> mc = Robolectric.buildActivity(Menu_Activity.class).setup();
        Menu_Activity menu = mc.get();
        Intent error = null;
        // The error comes from the menu's periodic check, so the test polls about 2 s with real
        // sleeps and looper idles until an intent appears.
        for (int i = 0; i < 100 && error == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            error = shadowOf(menu).getNextStartedActivity();
        }
        assertEquals(FinActivity.class.getName(), error.getComponent().getClassName());
        // The error screen was started for a result with request code 21, so its result code comes
        // back to the menu.
        assertEquals(21, shadowOf(menu).getNextStartedActivityForResult().requestCode);

        FinActivity fin = Robolectric.buildActivity(FinActivity.class, error).setup().get();
        AlertDialog d = dialog();
        assertTrue(message(d).startsWith("Connection Timeout.\n\nThe vehicle is not connected. Close the application?"));
        // The positive button closes: result code 12, FinActivity finishing and errorMessage set
        // to "EXIT".
        press(d, DialogInterface.BUTTON_POSITIVE);                      // Close
        assertEquals(12, shadowOf(fin).getResultCode());
        assertTrue(fin.isFinishing());
        assertEquals("EXIT", GblPref.errorMessage);                     // the start screen ends the app
        // Delivers FinActivity's result 12 back to the menu by hand, because Robolectric does not
        // forward it between separately built activities.
        shadowOf(menu).receiveResult(error, 12, null);
        assertNull(shadowOf(menu).getNextStartedActivity());            // nothing opens on the way out
        // The menu is finishing only after a pause and resume cycle, so the test runs one before
        // the check.
        mc.pause().resume();
        assertTrue(menu.isFinishing());

        // Clears "EXIT" and the other flags, so the same error intent can be replayed to test the
        // other button.
        reset();
        fin = Robolectric.buildActivity(FinActivity.class, error).setup().get();
        // The negative button continues offline: the dashboard opens, the result is 1003 and
        // errorMessage stays empty.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);                // continue
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(fin).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1003, shadowOf(fin).getResultCode());
        assertTrue(fin.isFinishing());
        assertEquals("", GblPref.errorMessage);
    }

    @Test
    public void lowRangeWarningAndClosingScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dongle = BlueDashDongle.attach(app, BlueDashDongle.DEFAULT_NAME, BlueDashDongle.DEFAULT_MAC);
        dongle.holdRideAt(4790.0);                                      // the tank at 0.2 %
        new GblPref(app);
        GblPref.SetPreferences(true, "", "", "");
        // Vehicle code 1100 takes the device list path, so the start screen's first started
        // activity is the picker whose result is faked next.
        GblPref.SetPreferences(false, "VEICHLE", "1100", "Int");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("address", BlueDashDongle.DEFAULT_MAC));   // the dongle picked
        // A one-element array lets the lambda keep the intent. Each pass consumes one started
        // intent and keeps it only when TIPO is 2, so other screens started on the way are
        // dropped.
        Intent[] warn = new Intent[1];
        await(() -> (warn[0] = shadowOf(splash).getNextStartedActivity()) != null && warn[0].getIntExtra("TIPO", 0) == 2);
        FinActivity fin = Robolectric.buildActivity(FinActivity.class, warn[0]).setup().get();
        AlertDialog d = dialog();
        assertEquals("\nLow fuel range. Look for a gas station?\n", message(d));
        // Dismissing the warning clears AUTONOMIA_WARN, so it is not raised again, and finishes
        // the warning screen.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(GblPref.AUTONOMIA_WARN);
        assertTrue(fin.isFinishing());
        // The start screen treats request 12 coming back, here cancelled, as the menu closing, and
        // finishes.
        splash.onActivityResult(12, Activity.RESULT_CANCELED, null);    // the menu closes: the app ends
        await(splash::isFinishing);

        // TCActivity sets close as soon as it is set up but finishes only after up to 2 s of
        // looper time.
        TCActivity tc = Robolectric.buildActivity(TCActivity.class).setup().get();
        assertTrue(GblPref.close);
        assertFalse(tc.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(tc.isFinishing());
    }

    @Test
    public void bottomBarOpensTheLegalNotesAndTheseScreens() {
        // The host is only created, without a layout, so the fragment can be added into the
        // content view with commitNow before start and resume.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).create();
        FragmentActivity host = c.get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new BottomBarFragment()).commitNow();
        c.start().resume();

        // Parallel arrays: the icon at index i must open the screen at the same index.
        int[] icons = {R.id.iv_info, R.id.iv_trips, R.id.iv_warnings, R.id.iv_settings};
        Class<?>[] screens = {Legal_note_Act.class, Trip_Activity.class, StatoEng_Activity.class, Pref_Activity.class};
        for (int i = 0; i < icons.length; i++) {
            host.findViewById(icons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }

        Legal_note_Act legal = Robolectric.buildActivity(Legal_note_Act.class).setup().get();
        // The menu bar handler ignores its view here; called with null, it finishes the legal
        // notes screen.
        legal.ClickMenuBarsx(null);
        assertTrue(legal.isFinishing());
    }
}
