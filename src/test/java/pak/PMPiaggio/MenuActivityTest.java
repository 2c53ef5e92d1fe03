/*
 * Drives the main menu under Robolectric with static flags set so it stays on screen. Each tapped
 * entry or bar button is checked against the intent it starts. A second test checks that a menu
 * closed while waiting for data starts nothing once the data arrives.
 */
package pak.PMPiaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pak.PMPiaggio.v2.DashboardActivity;

/** J3: every entry of the main menu opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Built fresh before each test with vehicle 311 selected.
     */
    private Menu_Activity menu;

    @Before
    public void menuStaysOpen() {
        // connected mode with an earlier timeout: the menu neither waits nor moves on by itself
        GblPref.CONNECTEDMODE = true;
        GblPref.ERRKO = true;
        GblPref.NOTERR = true;
        GblPref.ENABLE = true;
        GblPref.DashActive = false;
        GblPref.close = false;
        GblPref.vehicleSelected = 311;
        // setup() carries the activity through create, start and resume, so its click handlers are
        // live.
        menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
    }

    private Intent next() {
        // Robolectric removes the intent it returns, so each call sees the next activity started.
        return shadowOf(menu).getNextStartedActivity();
    }

    private void tap(String tag) {
        // Menu entries are found by their tag under the root view, not by id.
        menu.findViewById(R.id.splash_root).findViewWithTag(tag).performClick();
    }

    @Test
    public void menuOpensEachScreen() {
        tap("1");
        assertEquals(DashboardActivity.class.getName(), next().getComponent().getClassName());
        tap("3");
        assertEquals(Trip_Activity.class.getName(), next().getComponent().getClassName());
        tap("4");
        assertEquals(StatoEng_Activity.class.getName(), next().getComponent().getClassName());

        // Entry 5 opens a PDF through ACTION_VIEW; with vehicle 311 the expected file is
        // mp3_300.pdf.
        tap("5");
        Intent manual = next();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("application/pdf", manual.getType());
        assertTrue(manual.getData().getPath().endsWith("/mp3_300.pdf"));

        // The right bar button opens the app manual as a PDF.
        menu.ClickMenuBardx((View) null);
        assertTrue(next().getData().getPath().endsWith("/app_manual_en.pdf"));

        menu.ClickMenuBarsx(null);
        assertEquals(Pref_Activity.class.getName(), next().getComponent().getClassName());
        menu.Credits(null);
        assertEquals(Legal_note_Act.class.getName(), next().getComponent().getClassName());

        // exit leaves result code 12 for the caller.
        menu.exit(null);
        assertEquals(12, shadowOf(menu).getResultCode());
    }

    @Test
    public void menuThatGoesWhileWaitingForDataStartsNothingLater() throws Exception {
        // Unlike the setup, ERRKO is false here, which is the case in which the menu waits for
        // data.
        GblPref.ERRKO = false;
        GblPref.countext = 0;
        ActivityController<Menu_Activity> waiting = Robolectric.buildActivity(Menu_Activity.class).setup();
        // The activity is taken down before the data comes.
        waiting.pause().stop().destroy();
        GblPref.CONNECTEDMODE = false;                                 // the data comes
        // The sleep gives any background timer thread real time to see the change, and idling then
        // runs whatever it posted to the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // A destroyed menu must not have started anything.
        assertNull(shadowOf(waiting.get()).getNextStartedActivity());
    }
}
