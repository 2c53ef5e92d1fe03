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

	/** Fuel level sensor, V */
	public static double fuelSensor(double t) {
		return 0.5 + 0.04 * fuelLevel(t);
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
