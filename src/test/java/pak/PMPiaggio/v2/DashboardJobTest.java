/*
 * Runs two rides end to end through the app's own connection path and reads what the dashboard
 * shows. For BlueDash, the DeviceList pick of the attached BlueDashDongle is handed back to
 * SplashActivity. For PMP2, the start screen starts Pmp2BackgroundService, which is given a bound
 * CoboBtClassicService. Both then page the dashboard with its right arrow until the wanted page is
 * marked, and poll until the page text matches the ride. Every wait goes through await, which
 * moves the main looper's clock while the device and timer threads run in real time, and stop()
 * takes down timers, service and connections after each test.
 */
package pak.PMPiaggio.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dralelix.cobolibrary.CoboBtClassicService;
import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belvanor.bluedash.SDK.BluetoothManager;
import pak.Functions.Filters;
import pak.PMPiaggio.BlueDashMethod;
import pak.PMPiaggio.DeviceList;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.Pmp2BackgroundService;
import pak.PMPiaggio.R;
import pak.PMPiaggio.v2.dash.RPMFragment;
import pak.PMPiaggio.v2.pmp2.Pmp2Controller;
import pak.PMPiaggio.v2.dash.SpeedFragment;
import standin.bluedash.BlueDashDongle;
import standin.pmp2.Pmp2Unit;
import standin.pmp2.Ride;

/** J4: the stand-in's ride, through the app's own data path, on the dashboard's speed and rpm pages. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Left null by a test that does not use it; stop() checks each of these three.
     */
    private BlueDashDongle dongle;
    private Pmp2Unit unit;
    private Pmp2BackgroundService service;

    @Before
    public void reset() {
        GblPref.errorMessage = "";
        GblPref.CONNECTEDMODE = false;
        GblPref.NOTERR = true;
        GblPref.ERRKO = false;
        GblPref.DashActive = false;
        GblPref.datiUtenteCorrenti = null;
        // Zeroed so a value above zero seen in a later wait comes from this test's ride.
        BlueDashMethod.Digital = 0;
        // Both filters start at zero for the same reason.
        Filters.speed_filter = Filters.rpm_filter = 0;
    }

    @After
    public void stop() throws Exception {
        // Tmr may be null if nothing in the test set it.
        if (GblPref.Tmr != null) GblPref.Tmr.CancelTimers();
        if (service != null) {
            RxBus.get().unregister(service);                     // it would connect again
            PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
            // Only a disconnect that returns true is waited on, until isConnected turns false.
            if (pmp2 != null && pmp2.disconnect()) await("disconnection", () -> !pmp2.isConnected());
        }
        if (dongle != null) {
            // The BlueDash connection is closed before the dongle is detached.
            BluetoothManager.getInstance().disconnect();
            dongle.detach();
        }
        // The PMP2 unit is detached last, after its connection has been taken down above.
        if (unit != null) unit.detach();
    }

    /** Lets the main looper's clock run along with the stand-in's and the timers' threads. */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        // 30 s deadline; each round advances the looper 20 ms and sleeps 20 ms of real time.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            // Fails with the name of what was awaited.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private SplashActivity start(int vehicle) {
        new GblPref(app);
        GblPref.SetPreferences(true, "", "", "");
        // Only the vehicle code is stored; the start screen picks its branch from it.
        GblPref.SetPreferences(false, "VEICHLE", String.valueOf(vehicle), "Int");
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Steps right with the arrow until the title strip marks the page, then reads it. */
    private static String page(DashboardActivity dash, int titleId, Class<? extends Fragment> cls) throws Exception {
        String title = dash.getString(titleId);
        ViewGroup titles = (ViewGroup) dash.findViewById(R.id.lvp_titles);
        // At most 15 steps; after each click it waits until the arrow is enabled again before
        // checking the strip.
        for (int i = 0; i < 15 && !selected(titles, title); i++) {
            dash.findViewById(R.id.v_right).performClick();
            await("page " + title, () -> dash.findViewById(R.id.v_right).isEnabled());
        }
        assertTrue(selected(titles, title));
        // Several fragments of one class can exist, so the match also needs a view and the same
        // title argument.
        for (Fragment f : dash.getSupportFragmentManager().getFragments())
            if (f.getClass() == cls && f.getView() != null && title.equals(f.getArguments().getString("title")))
                return ((TextView) f.getView().findViewById(android.R.id.text1)).getText().toString();
        // The title was marked but no fragment with that title had a view.
        throw new AssertionError("no page " + title);
    }

    private static boolean selected(ViewGroup titles, String title) {
        for (int i = 0; i < titles.getChildCount(); i++) {
            TextView tv = (TextView) titles.getChildAt(i).findViewById(android.R.id.title);
            // The title must match and carry the color 0xFF1E88E5; the same title in another color
            // is not the current page.
            if (tv.getText().toString().equals(title) && tv.getCurrentTextColor() == 0xFF1E88E5) return true;
        }
        return false;
    }

    private static String corner(DashboardActivity dash, int id) {
        // Reads the second text line of the view with the given id.
        return ((TextView) dash.findViewById(id).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void blueDashRideShowsOnSpeedAndRpmPagesAndSignalsTheTurn() throws Exception {
        dongle = BlueDashDongle.attach(app, BlueDashDongle.DEFAULT_NAME, BlueDashDongle.DEFAULT_MAC);
        dongle.holdRideAt(5.0);                                  // 30 km/h at 4500 rpm
        SplashActivity splash = start(41);                       // rpm over K-line, RLI 0x30
        Intent pick = shadowOf(splash).getNextStartedActivity();
        // DeviceList gets the very intent the start screen started.
        DeviceList devices = Robolectric.buildActivity(DeviceList.class, pick).setup().get();
        ListView list = (ListView) devices.findViewById(R.id.device_list);
        // Picks the first listed device.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Hands the device list's result back to the start screen, as the system would.
        shadowOf(splash).receiveResult(pick, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());

        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Each try calls page again, so paging and reading repeat until the value shows or time
        // runs out.
        await("speed", () -> "30.0".equals(page(dash, R.string.label_speed, SpeedFragment.class)));
        await("rpm", () -> "4500".equals(page(dash, R.string.label_rpm, RPMFragment.class)));

        View band = dash.findViewById(R.id.rl_blinking);
        dongle.holdRideAt(13.0);                                 // turn signal on
        // The band behind the dashboard turns Color.GREEN once the turn signal arrives.
        await("turn band", () -> ((ColorDrawable) band.getBackground()).getColor() == Color.GREEN);
    }

    @Test
    public void pmp2RideShowsOnSpeedAndRpmPages() throws Exception {
        unit = Pmp2Unit.attach(app);
        // Robolectric runs no bound service: hand it the real one
        CoboBtClassicService cobo = Robolectric.setupService(CoboBtClassicService.class);
        // Binding to CoboBtClassicService now hands out the binder of the service just set up.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoboBtClassicService.class), cobo.onBind(null));
        start(3000);
        // Vehicle 3000 takes the PMP2 branch, which starts Pmp2BackgroundService.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Pmp2BackgroundService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(Pmp2BackgroundService.class, start).create().startCommand(0, 1).get();

        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // rpm_filter above zero means ride data has reached Filters.
        await("data", () -> Filters.rpm_filter > 0);
        // Waits until the ride time, taken modulo 60000, lies between 21000 and 38000; the
        // expected values are then computed from Ride at that moment.
        await("cruise", () -> unit.rideMillis() % 60000 > 21000 && unit.rideMillis() % 60000 < 38000);
        long ms = unit.rideMillis();
        // Locale.US keeps the dot that the page text uses.
        String speed = String.format(java.util.Locale.US, "%.1f", Ride.speedKmh(ms));     // 60.0
        await("speed", () -> speed.equals(page(dash, R.string.label_speed, SpeedFragment.class)));
        String rpm = String.valueOf(Ride.raw("EngineSpeed", ms));                          // 6900
        await("rpm", () -> rpm.equals(page(dash, R.string.label_rpm, RPMFragment.class)));
        await("slip corner", () -> "-0.3".equals(corner(dash, R.id.ll_top_right)));   // both wheels at 60
    }
}
