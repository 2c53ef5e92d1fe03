/*
 * Stand-in: the ride that the stand-in BlueDash dongle (BlueDashDongle) reports. Not part of
 * the app: a short scripted scooter ride whose values are plain functions of the ride time t
 * (seconds since the dongle's session opened), so tests can compute what the app must show.
 */
package standin.bluedash;

public class ScriptedRide {

	/** The ride repeats every PERIOD seconds */
	public static final double PERIOD = 40.0;

	private static double phase(double t) {
		return ((t % PERIOD) + PERIOD) % PERIOD;
	}

	/** km/h: 0-10 s up from 0 to 60, 10-20 s 60, 20-30 s down to 0, 30-40 s stopped */
	public static double speed(double t) {
		double p = phase(t);
		if (p < 10) return 6.0 * p;
		if (p < 20) return 60.0;
		if (p < 30) return 60.0 - 6.0 * (p - 20);
		return 0.0;
	}

	/** % : 60 while speeding up, 25 cruising, 0 otherwise */
	public static double throttle(double t) {
		double p = phase(t);
		if (p < 10) return 60.0;
		if (p < 20) return 25.0;
		return 0.0;
	}

	/** rpm: 1500 idle plus 100 per km/h */
	public static double rpm(double t) {
		return 1500.0 + 100.0 * speed(t);
	}

	/** Water temperature, C: warms up from 40 by 1 C a second to 90 */
	public static double waterTemp(double t) {
		return Math.min(90.0, 40.0 + Math.max(0, t));
	}

	/** Battery, V */
	public static double battery(double t) {
		return 13.2 + rpm(t) / 25000.0;
	}

	/** Fuel level, %: 80 at the start, one point less a minute */
	public static double fuelLevel(double t) {
		return Math.max(0.0, 80.0 - Math.max(0, t) / 60.0);
	}

	// The app's gauge tables, litres and sensor ohms (Filters.fuelLevelFilter_fnc, and
	// fuelLevelFilter_fnc_vespa for 911/912/921/922); the last entry is the full tank
	static final double[] LITRES = {0.2, 0.5, 1, 1.5, 2, 2.5, 3, 3.5, 4, 4.5, 5, 5.5, 6, 6.5, 7, 7.5, 8, 8.5, 9, 9.5, 10, 10.5, 11, 11.5, 12, 12.5, 13, 13.5, 14, 14.5, 15, 15.5, 15.85};
	static final double[] OHM = {95, 93.3, 85.85, 79.8, 76, 72.2, 69.3, 66.45, 62.8, 60.8, 57.05, 53.3, 51.2, 47.4, 44.75, 42.4, 39.15, 36.85, 34.4, 31.15, 27.9, 25.3, 22, 19.1, 16, 12.5, 10.25, 8, 6.3, 4.65, 4.65, 4.65, 3};
	static final double[] VESPA_LITRES = {1, 1.4, 2.4, 3.4, 4.6, 5.8, 7, 8.5};
	static final double[] VESPA_OHM = {91, 74.5, 63.5, 52.5, 42.5, 30.1, 12.3, 5};

	static boolean vespaGauge(int vehicle) {
		return vehicle == 911 || vehicle == 912 || vehicle == 921 || vehicle == 922;
	}

	/**
	 * Fuel level sensor, V: the tank's litres to ohms along the vehicle's gauge table (fuller
	 * tank, fewer ohms), then the divider the app reads them through: 110 ohms in series from
	 * vBatt - 0.7, or (Vespa) 40 (911/912) or 94 ohms from 5 V
	 */
	public static double fuelSensor(double t, int vehicle) {
		boolean vespa = vespaGauge(vehicle);
		double[] litres = vespa ? VESPA_LITRES : LITRES, ohm = vespa ? VESPA_OHM : OHM;
		double l = fuelLevel(t) / 100 * litres[litres.length - 1];
		int i = 1;
		while (i < litres.length - 1 && litres[i] < l) i++;
		double r = ohm[i - 1] + (ohm[i] - ohm[i - 1]) * (l - litres[i - 1]) / (litres[i] - litres[i - 1]);
		if (!vespa) return r * (battery(t) - 0.7) / (110 + r);
		double vres = vehicle == 911 || vehicle == 912 ? 40 : 94;
		return 5 * r / (vres + r);
	}

	/** Injection time, microseconds */
	public static double injectionTime(double t) {
		return 1000.0 + 50.0 * throttle(t);
	}

	/** Turn signal: 1 (left) from 12 to 16 s of each period, else 0 */
	public static int arrows(double t) {
		double p = phase(t);
		return (p >= 12 && p < 16) ? 1 : 0;
	}

	/** Distance ridden, km (integral of speed) */
	public static double distance(double t) {
		double laps = Math.floor(t / PERIOD);
		double p = phase(t);
		double lap = 6.0 * 100 / 2 + 600 + 6.0 * 100 / 2;	// km/h * s over one period
		double d;
		if (p < 10) d = 3.0 * p * p;
		else if (p < 20) d = 300 + 60.0 * (p - 10);
		else if (p < 30) d = 900 + 60.0 * (p - 20) - 3.0 * (p - 20) * (p - 20);
		else d = lap;
		return (laps * lap + d) / 3600.0;
	}

	/** Stored fault codes: [code high byte, code low byte, status] each */
	public static final byte[][] FAULT_CODES = {
		{0x01, 0x23, 0x60},				// P0123, status 3 (confirmed)
		{0x5A, 0x05, 0x20},				// C1A05, status 1
	};
}
