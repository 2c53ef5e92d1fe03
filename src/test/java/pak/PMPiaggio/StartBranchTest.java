/*
 * Starts SplashActivity with a stored vehicle code and checks where it goes. A BlueDash code such
 * as 311 opens DeviceList and starts no service, and a cancelled pick leaves the app offline on
 * the menu. The accelerometer listener the start screen registers must be gone once the screen is
 * destroyed.
 */
package pak.PMPiaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import pak.PMPiaggio.v2.SplashActivity;

/** The start screen's BlueDash branch (codes below 3000): the device list, offline without a device. The PMP2 branch: ConnectionTest. */
@RunWith(RobolectricTestRunner.class)
public class StartBranchTest {

    @Before
    public void reset() {
        // Statics left by other tests could change the branch taken, so each is reset.
        GblPref.errorMessage = "";
        GblPref.CONNECTEDMODE = false;
        GblPref.NOTERR = true;
        GblPref.ERRKO = false;
    }

    /**
     * Stores only the vehicle code, then runs the start screen through create, start and resume.
     */
    private SplashActivity startWithVehicle(int code) {
        new GblPref(RuntimeEnvironment.getApplication());
        GblPref.SetPreferences(true, "", "", "");
        GblPref.SetPreferences(false, "VEICHLE", String.valueOf(code), "Int");
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static String className(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void blueDashVehiclePicksADeviceAndGoesOfflineWithoutOne() {
        SplashActivity splash = startWithVehicle(311);
        Intent pick = shadowOf(splash).getNextStartedActivity();
        assertEquals(DeviceList.class.getName(), className(pick));
        // No service is started for a code below 3000.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // DeviceList answers RESULT_CANCELED, as when no device is picked.
        shadowOf(splash).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(GblPref.CONNECTEDMODE);
        // Without a device the start screen still moves on to the menu.
        assertEquals(Menu_Activity.class.getName(), className(shadowOf(splash).getNextStartedActivity()));
    }

    @Test
    public void startScreenStopsListeningToTheSensorsWhenItGoes() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager lists no sensors unless one is added; with an accelerometer
        // present the start screen has one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        new GblPref(RuntimeEnvironment.getApplication());
        GblPref.SetPreferences(true, "", "", "");
        GblPref.SetPreferences(false, "VEICHLE", "311", "Int");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // A listener is registered once the screen is resumed.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        splash.pause().stop().destroy();
        // Destroying the screen must leave no listener behind.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
