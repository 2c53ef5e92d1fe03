/*
 * Drives the connection flow under Robolectric. Each vehicle test stores a vehicle code in the
 * preferences, builds the start screen and checks which service or screen it starts next, then
 * waits for the attached device's data. Tests share static GblPref state, so reset clears the
 * connection and error flags before each test. detach releases the unit, the dongle and the
 * GblPref.Tmr timers after it. await alternates advancing the paused main looper with real sleeps,
 * so work on other threads can post back to the main thread.
 */
package pak.PMPiaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dralelix.cobolibrary.CoboBtClassicService;
import com.hwangjr.rxbus.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pak.PMPiaggio.v2.DashboardActivity;
import pak.PMPiaggio.v2.SplashActivity;
import standin.bluedash.BlueDashDongle;
import standin.pmp2.Pmp2Unit;

/** J2: from the start screen, each vehicle's path connects to its device; no data in time ends on the error screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * The Robolectric application, used both to attach devices and to construct GblPref.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that attach a device; left null otherwise, so detach skips them.
     */
    private Pmp2Unit unit;
    private BlueDashDongle dongle;

    @Before
    public void reset() {
        // JUnit does not reset static fields between tests, so every test starts with no error
        // text, no wait for data and the error flags in their idle state.
        GblPref.errorMessage = "";
        GblPref.CONNECTEDMODE = false;
        GblPref.NOTERR = true;
        GblPref.ERRKO = false;
        GblPref.countext = 0;
        // Null lets the PMP2 test await its change to "2.1.0", and lets the bus test prove nothing
        // set it.
        GblPref.pmp2SwVersion = null;
    }

    @After
    public void detach() {
        if (unit != null) unit.detach();
        if (dongle != null) dongle.detach();
        // Tmr stays null if no screen created it; cancelling keeps timers from firing into the
        // next test.
        if (GblPref.Tmr != null) GblPref.Tmr.CancelTimers();
    }

    /**
     * Stores the vehicle code as an Int preference under VEICHLE, then runs the start screen
     * through create, start and resume so its routing decision has already been made on return.
     */
    private SplashActivity start(int vehicle) {
        new GblPref(app);
        GblPref.SetPreferences(true, "", "", "");
        GblPref.SetPreferences(false, "VEICHLE", String.valueOf(vehicle), "Int");
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Polls for up to 20 s of wall time. Each pass advances the main looper by 20 ms of virtual
     * time, then sleeps 10 ms of real time. It fails with "timed out" only after the condition was
     * false past the deadline.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Consumes the next started activity; it throws if nothing was started, which makes a missing
     * navigation fail the test.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void pmp2VehicleConnectsToTheUnitOnItsOwnAndTheMenuGoesOnToTheDashboard() throws Exception {
        // Routes bindService for CoboBtClassicService to a real service's binder, so the app's
        // bind call receives a working service.
        unit = Pmp2Unit.attach(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoboBtClassicService.class),
                Robolectric.setupService(CoboBtClassicService.class).onBind(null));
        SplashActivity splash = start(3000);
        // For vehicle code 3000 the start screen starts the background service instead of opening
        // the device list.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Pmp2BackgroundService.class.getName(), service.getComponent().getClassName());
        assertTrue(GblPref.CONNECTEDMODE);                             // the menu waits for data
        assertEquals(Menu_Activity.class.getName(), next(splash));
        // Robolectric does not run started services by itself, so the captured intent is used to
        // create and start the service here.
        Robolectric.buildService(Pmp2BackgroundService.class, service).create().startCommand(0, 1);

        // The version arriving shows the exchange with the unit completed; CONNECTEDMODE is
        // expected to be cleared by then.
        await(() -> "2.1.0".equals(GblPref.pmp2SwVersion));
        assertFalse(GblPref.CONNECTEDMODE);
        assertEquals(unit.serial(), pak.PMPiaggio.v2.pmp2.Pmp2Controller.getInstance().getMyPmp2Serial());
        // The menu is built only after the data arrived, so its wait ends at once and it opens the
        // dashboard.
        Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
        await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), next(menu));
    }

    @Test
    public void destroyedPmp2ServiceNoLongerHearsTheBus() {
        new GblPref(app);
        // The service is created, started and destroyed before the post, so any subscription it
        // made must be gone.
        Robolectric.buildService(Pmp2BackgroundService.class).create().startCommand(0, 1).destroy();
        RxBus.get().post("com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_SW_VERSION", "9.9.9");
        // Idling delivers anything the bus queued; the version staying null shows no subscriber
        // handled the post.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GblPref.pmp2SwVersion);
    }

    @Test
    public void blueDashVehicleConnectsToTheDongleChosenInTheDeviceList() throws Exception {
        dongle = BlueDashDongle.attach(app, "BlueDash", BlueDashDongle.DEFAULT_MAC);
        // Vehicle code 311 opens the device list; the result carrying the dongle's address picks
        // it.
        SplashActivity splash = start(311);
        Intent pick = shadowOf(splash).getNextStartedActivity();
        assertEquals(DeviceList.class.getName(), pick.getComponent().getClassName());
        shadowOf(splash).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("address", BlueDashDongle.DEFAULT_MAC));

        // Both conditions are needed: the session opening alone comes before the app leaves its
        // wait-for-data mode.
        await(() -> dongle.isSessionOpen() && !GblPref.CONNECTEDMODE);
        // At least one frame sent shows the app talked to the dongle, not only opened it.
        assertTrue(dongle.framesSent() > 0);
        assertEquals(Menu_Activity.class.getName(), next(splash));
    }

    @Test
    public void noDataInTimeEndsOnTheErrorScreen() throws Exception {
        GblPref.CONNECTEDMODE = true;
        GblPref.countext = 495; // the menu's 50 ms ticks: 25 s without data, less the last few
        new GblPref(app);
        Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
        await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent error = shadowOf(menu).getNextStartedActivity();
        assertEquals(FinActivity.class.getName(), error.getComponent().getClassName());
        // TIPO 1 is the connection-timeout kind of the error screen; the end screen tests show the
        // same screen with TIPO 2 as the low-range warning.
        assertEquals(1, error.getIntExtra("TIPO", 0));
    }
}
