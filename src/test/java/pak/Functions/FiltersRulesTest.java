/*
 * Exercises the Filters computations for vehicle code 512: table interpolation for torque and
 * fuel, fuel consumption, range and battery on a steady ride, the turn-signal reminder, and wheel
 * slip and roll. Filters keeps its filtered values in static fields and reads settings from static
 * GblPref fields, so freshFilters resets them before each test. frame feeds one set of readings
 * through ReceivedData and then runs one filtering step, so N calls stand for N steps.
 */
package pak.Functions;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pak.PMPiaggio.CanDataObject;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.KRLIDataObject;

/** The rules the dashboard pages rest on, for a BlueDash vehicle (512) fed frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class FiltersRulesTest {

    private Filters f;
    private int arrows;                                        // the dongle's turn-signal state

    @Before
    public void freshFilters() {
        Context ctx = RuntimeEnvironment.getApplication();
        GblPref.vehicleSelected = 512;
        GblPref.datiUtenteCorrenti = null;
        GblPref.accy = 0;
        GblPref.HasGyro = false;
        // Static filter values carry over between tests and Filters instances; zeroing them starts
        // each test from rest.
        Filters.speed_filter = Filters.rpm_filter = Filters.farfalla_filter = 0;
        Filters.frontspeed_filter = Filters.rearspeed_filter = Filters.slip_filter = 0;
        Filters.gravity_filter = Filters.vBatt_filter = 0;
        f = new Filters(ctx);
    }

    /**
     * Torque reads its inputs from the static throttle and rpm fields and leaves the result in the
     * instance field torque.
     */
    private double torque(double throttle, double rpm) {
        Filters.farfalla_filter = throttle;
        Filters.rpm_filter = rpm;
        f.Torque();
        return f.torque;
    }

    /** One BlueDash frame (as BlueDashMethod hands it on), then one 30 ms filtering step. */
    private void frame(double rpm, double rearKmh, double frontKmh, double tinjRaw) {
        CanDataObject[] can = new CanDataObject[12];
        // Slots with no reading get an empty name and a zero value.
        for (int i = 0; i < can.length; i++) can[i] = new CanDataObject("", 0, 0);
        can[0] = new CanDataObject("Throttle", 60, 0);
        can[1] = new CanDataObject("EngineSpeed", rpm, 0);
        // Wheel speeds are passed as km/h times 100.
        can[2] = new CanDataObject("RearWheelSpeed", rearKmh * 100, 0);
        can[3] = new CanDataObject("FrontWheelSpeed", frontKmh * 100, 0);
        can[7] = new CanDataObject("FrontWheelSpeed2", frontKmh * 100, 0);
        can[8] = new CanDataObject("th2o", 130, 0);
        can[10] = new CanDataObject("asr_state", 1, 0);
        KRLIDataObject[] kline = { new KRLIDataObject("30", 0, 0), new KRLIDataObject("34", 0, 0),
                new KRLIDataObject("4F", tinjRaw, 0) };
        // The first analog value, 12.5 * 3640, is read as 12.5 V; arrows is read here, so it must
        // be set before the call.
        f.ReceivedData(kline, can, new double[] { 12.5 * 3640, 9100, 0, 0 }, arrows, null);
        f.variable_filtering_function();
    }

    @Test
    public void torqueAndFuelTablesInterpolateAtAndBetweenGridPoints() {
        // coppia500.csv, rpm rows 3000 and 3250, throttle columns 20.4 and 24, last column 83.2
        double m11c10 = 19.78, m11c11 = 22.23, m12c10 = 20.48, m11last = 33.97;
        assertEquals(m11c10, torque(20.4, 3000), 1e-9);
        // 21.0 lies 0.6 into the 3.6-wide step from 20.4 to 24.0.
        assertEquals(m11c10 + (m11c11 - m11c10) * 0.6 / 3.6, torque(21.0, 3000), 1e-6);
        // Measured back from the upper column, this is the same line: 1.0 short of 24.0.
        assertEquals(m11c11 - (m11c11 - m11c10) * 1.0 / 3.6, torque(23.0, 3000), 1e-6);
        assertEquals(m11c10 + (m11c11 - m11c10) * 0.5, torque(22.2, 3000), 1e-6);   // halfway
        // 3200 is 50 short of the 3250 row in a 250-rpm step.
        assertEquals(m12c10 - (m12c10 - m11c10) * 50 / 250, torque(20.4, 3200), 1e-6);
        // Between rows and columns at once, the two offsets are added to the corner value, with no
        // cross term.
        assertEquals(m11c10 + (m12c10 - m11c10) * 50 / 250 + (m11c11 - m11c10) * 0.6 / 3.6,
                torque(21.0, 3050), 1e-6);
        assertEquals(m11last, torque(83.0, 3000), 1e-9);      // nearest the last column: flat
        assertEquals(m11last, torque(100, 3000), 1e-9);       // clamped to the table

        // the PMP2 fuel table lookup
        double[][] fuel = { { 0, 10 }, { 20, 30 } };
        double[] throttles = { 0, 100 }, rpms = { 1000, 2000 };
        // Rows follow rpm and columns follow throttle; 100 and 2000 hit the corner value 30.
        assertEquals(30, f.matrixComputation2(100, 2000, fuel, throttles, rpms), 1e-6);
        // The middle of both ranges gives 15, the mean of the four corners.
        assertEquals(15, f.matrixComputation2(50, 1500, fuel, throttles, rpms), 1e-6);
        // An rpm below the first row uses the 1000-rpm row, halfway between 0 and 10.
        assertEquals(5, f.matrixComputation2(50, 500, fuel, throttles, rpms), 1e-6);
    }

    @Test
    public void fuelRangeAndBatteryOfASteadyRide() {
        // 30 km/h at 4500 rpm, injection 4000 us: (4000 - 750) / 500 * 4500 / 120 * 3.6 / 1000 / 0.72
        // = 1.21875 l/h, so 24.6 km/l
        for (int i = 0; i < 2000; i++) frame(4500, 30, 30, 2000);
        assertEquals(30 / 1.21875, f.fuelConsumption_kml, 1e-3);
        assertEquals(30 / 1.21875, Filters.fuelConsumption_kml_filter, 1e-3);
        assertEquals(30, Filters.speed_media, 1e-4);
        // trip average: 0.5 km on 0.0203 l (plus the 0.0001 l a fresh trip starts with)
        assertEquals(0.5 / (0.0001 + 0.5 / (30 / 1.21875)), Filters.fuelConsumption_lh_medio, 0.01);
        assertEquals(12.5, Filters.vBatt_filter, 1e-6);

        assertEquals(7.0, f.fuelLevelFilter_fnc(), 0);        // level while its window fills
        // The range is the fuel level times the trip average in km per litre.
        assertEquals(7.0 * Filters.fuelConsumption_lh_medio, GblPref.AUTONOMIA_KM, 1e-9);
    }

    @Test
    public void turnSignalWarningOnlyWhileTheSignalIsOn() {
        int warnings = 0;
        frame(1500, 0, 0, 1000);                              // signal off
        for (int i = 0; i < 2500; i++) warnings += f.segnaleFreccia_fnc();
        assertEquals(0, warnings);
        arrows = 1;                                           // left signal left on
        // The signal state is taken in by frame, so it is set before the frame, not between calls.
        frame(1500, 0, 0, 1000);
        for (int i = 0; i < 2500; i++) warnings += f.segnaleFreccia_fnc();
        assertEquals(1, warnings);                            // once, after 10 windows of 200
    }

    @Test
    public void slipFromTheWheelsAndRollFromTheSensors() {
        for (int i = 0; i < 400; i++) frame(6000, 50, 49, 2000);
        // (50 - 49 * 2835 / 2826) / 50 * 100
        assertEquals(1.688, Filters.slip_filter, 1e-3);
        // 400 steps at 3 km/h bring the slip filter back to zero.
        for (int i = 0; i < 400; i++) frame(1500, 3, 3, 1000);
        assertEquals(0, Filters.slip_filter, 1e-6);           // no slip below 4 km/h

        GblPref.accy = -0.5f;                                  // 10 km/h or less: roll from the side pull
        for (int i = 0; i < 400; i++) frame(1500, 8, 8, 1000);
        // This is about 30.02, since 3.14 is used in place of π; a negative side pull gives a
        // positive roll.
        assertEquals(Math.asin(0.5) * 180 / 3.14, Filters.gravity_filter, 1e-3);
        GblPref.accy = 0.9f;
        for (int i = 0; i < 400; i++) frame(1500, 8, 8, 1000);
        // A pull of 0.9 gives -41.5 rather than the arcsine value of about -64.2.
        assertEquals(-41.5, Filters.gravity_filter, 1e-6);
    }
}
