/*
 * Checks that values written with GblPref.SetPreferences come back through ReadPreferences into
 * GblPref's static fields and its datiUtenteCorrenti array, starting from the defaults. It also
 * checks that Utils formats numbers with a dot and gives the time as three two-digit groups,
 * whatever the default locale.
 */
package pak.PMPiaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import pak.Utils.Utils;

/** The stored preferences and the value formats the trip and log code rest on. */
@RunWith(RobolectricTestRunner.class)
public class GblPrefTest {

    @Test
    public void preferencesRoundTrip() {
        // Constructing GblPref against the test application comes before every SetPreferences or
        // ReadPreferences call here.
        new GblPref(RuntimeEnvironment.getApplication());
        // Cleared so the assertions below see an array that ReadPreferences built itself.
        GblPref.datiUtenteCorrenti = null;
        GblPref.ReadPreferences();
        assertFalse(GblPref.Global);
        assertEquals(0, GblPref.vehicleSelected);
        assertEquals(180, GblPref.SPEED, 0);
        assertEquals(40, GblPref.GRAVI, 0);
        // At least 15 entries, since index 14 is read further down.
        assertTrue(GblPref.datiUtenteCorrenti.length >= 15);

        // what MotorizeActivity stores on a pick, then settings and trip values
        GblPref.SetPreferences(true, "", "", "");
        GblPref.SetPreferences(false, "VEICHLE", "3500", "Int");
        GblPref.SetPreferences(false, "TOUCH", "true", "Bool");
        GblPref.SetPreferences(false, "SPEEDLIMIT", "90", "Int");
        GblPref.SetPreferences(false, "TOTALDIST", "12.5", "Double");
        GblPref.SetPreferences(false, "REARRADIUS", "2837.3", "Double");
        GblPref.SetPreferences(false, "SVEPDX", "3", "Int");
        // Zeroing the in-memory copies means the assertions after the next read pass only if the
        // values came from storage.
        GblPref.vehicleSelected = 0;
        GblPref.ENTOUCH = false;
        GblPref.datiUtenteCorrenti = null;

        GblPref.ReadPreferences();
        assertTrue(GblPref.Global);
        assertEquals(3500, GblPref.vehicleSelected);
        assertTrue(GblPref.ENTOUCH);
        assertEquals(90, GblPref.SPEED, 0);
        assertEquals(12.5, GblPref.datiUtenteCorrenti[0], 0);
        // The REARRADIUS value lands both in slot 6 and in rear_radius.
        assertEquals(2837.3, GblPref.datiUtenteCorrenti[6], 0);
        assertEquals(2837.3, GblPref.rear_radius, 0);
        assertEquals(3, GblPref.datiUtenteCorrenti[14], 0);
    }

    @Test
    public void logValuesUseDotsAndTimeFitsTheLogName() {
        Locale before = Locale.getDefault();
        // The Italian default uses a comma as decimal separator, so a dot in the result shows the
        // formatting does not follow the default locale.
        Locale.setDefault(Locale.ITALY);
        try {
            assertEquals("3.142", Utils.round(Math.PI, 3));
            assertTrue(Utils.GetTimeNow().matches("\\d\\d-\\d\\d-\\d\\d"));
        } finally {
            // Restored in finally so a failed assertion cannot leave Italian as the default for
            // later tests.
            Locale.setDefault(before);
        }
    }
}
