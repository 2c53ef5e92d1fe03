/*
 * Drives the vehicle picker through two launches in one test. On the first launch the list is
 * shown and nothing else is started. A click on the entry whose value is "3100" starts
 * SplashActivity with "ipiaggio.dbc" as the selectedDbc extra and finishes the picker. newProcess
 * then clears the static GblPref fields, and the second launch reads the choice back on its own
 * and goes straight on to SplashActivity.
 */
package pak.PMPiaggio.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;

/** J1: the picked vehicle is stored, and the next start goes straight on to the start screen. */
@RunWith(RobolectricTestRunner.class)
public class MotorizeActivityTest {

    @Before
    public void newProcess() {
        // Clearing these statics stands in for a fresh process, so the second launch can't reuse
        // the first launch's values from these fields.
        GblPref.preferences = null;
        GblPref.vehicleSelected = 0;
        GblPref.Global = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void pickedVehicleIsStoredAndNextStartGoesStraightOn() {
        MotorizeActivity first = Robolectric.buildActivity(MotorizeActivity.class).setup().get();
        assertNull(shadowOf(first).getNextStartedActivity());

        ListView list = (ListView) first.findViewById(R.id.lv_motorize);
        // The position is found by value rather than fixed, so a reordered resource array still
        // clicks the "3100" entry.
        int pos = Arrays.asList(first.getResources().getStringArray(R.array.sa_motorize_value)).indexOf("3100");
        // performItemClick needs a row view, so the adapter builds the one for that position.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);

        Intent splash = shadowOf(first).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("ipiaggio.dbc", splash.getStringExtra("selectedDbc"));
        assertTrue(first.isFinishing());

        // Running the @Before method again wipes the statics between the two launches.
        newProcess();
        MotorizeActivity next = Robolectric.buildActivity(MotorizeActivity.class).setup().get();
        // Only possible if the first launch kept the pick somewhere other than the cleared fields.
        assertEquals(3100, GblPref.vehicleSelected);
        assertTrue(GblPref.Global);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }
}
