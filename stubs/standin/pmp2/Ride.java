/*
 * Stand-in for the vehicle around the PMP2 unit: a short scripted ride, repeated every 60 s,
 * and the ECUs that put it on the CAN bus. Each DBC signal's raw value is a function of the
 * time since the ride started; frames are packed as the app's DBC files say (Intel or Motorola
 * bit order), so the unit can cut any signal the app subscribes to out of them.
 */
package standin.pmp2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ride {

    /** One DBC signal: where it lies in which CAN frame. */
    static class Signal {
        final String name;
        final int messageId, startBit, length;
        final boolean intel;

        Signal(String name, int messageId, int startBit, int length, boolean intel) {
            this.name = name;
            this.messageId = messageId;
            this.startBit = startBit;
            this.length = length;
            this.intel = intel;
        }
    }

    private static final Pattern MESSAGE = Pattern.compile("^BO_\\s+(\\d+)\\s");
    private static final Pattern SIGNAL =
            Pattern.compile("^\\s*SG_\\s+(\\w+)\\s*:\\s*(\\d+)\\|(\\d+)@([01])");

    private final List<Signal> signals = new ArrayList<>();

    /** Reads the BO_/SG_ lines of each DBC text. */
    public Ride(String... dbcTexts) {
        for (String text : dbcTexts) {
            int messageId = -1;
            for (String line : text.split("\n")) {
                Matcher m = MESSAGE.matcher(line);
                if (m.find()) {
                    messageId = (int) Long.parseLong(m.group(1));
                    continue;
                }
                m = SIGNAL.matcher(line);
                if (m.find() && messageId >= 0) {
                    signals.add(new Signal(m.group(1), messageId, Integer.parseInt(m.group(2)),
                            Integer.parseInt(m.group(3)), m.group(4).equals("1")));
                }
            }
        }
    }

    /** Ride speed in km/h: 20 s up to 60, 25 s cruise, 10 s braking, 5 s stop. */
    public static double speedKmh(long ms) {
        double t = (ms % 60000) / 1000.0;
        if (t < 20) return 3.0 * t;
        if (t < 45) return 60;
        if (t < 55) return 60 - 6.0 * (t - 45);
        return 0;
    }

    /** Fuel in the tank, %: 80 at the start, one point less a minute (as the BlueDash ride's). */
    public static double fuelLevel(long ms) {
        return Math.max(0, 80 - ms / 60000.0);
    }

    /**
     * The raw (unscaled) value of a signal at ms into the ride, or -1 for a name the ride
     * does not know. Scales as the app reads them: wheel speeds in 0.01 km/h, th2o in °C + 40,
     * battery in 0.1 V, RPM of the 3500 family as 15e6 / rpm, fuel_bars as eighths of the tank.
     */
    public static long raw(String name, long ms) {
        double t = (ms % 60000) / 1000.0;
        double speed = speedKmh(ms);
        boolean accelerating = t < 20;
        double rpm = speed > 0 ? 1500 + speed * 90 : 1200;
        int throttle = accelerating ? 70 : (t < 45 ? 25 : 0);
        double water = Math.min(90, 40 + ms / 1000.0);
        switch (name) {
            case "EngineSpeed": return Math.round(rpm);
            case "Throttle": case "ANG_FAR": return throttle;
            case "th2o": return Math.round(water + 40);
            case "battery_voltage": case "battery_meter": return 138;
            case "FUEL_CONSUMPTION": return 20 + throttle;
            case "FrontWheelSpeed": case "FrontWheelSpeed2": case "Speed_mp3": return Math.round(speed * 100);
            case "RearWheelSpeed": return Math.round(speed * (accelerating ? 101 : 100));
            case "asr_state": case "NST_stato": case "NST_substato": case "speed_units":
                return 0;
            case "reserve": return fuelLevel(ms) < 100.0 / 8 ? 1 : 0;   // the last of 8 bars gone
            case "RPM": return Math.round(15000000 / rpm);
            case "speedometer": return Math.round(speed);
            case "fuel_bars": return (long) (fuelLevel(ms) * 8 / 100);
            case "turn_indicator": return t >= 45 && t < 55 && ((ms / 500) % 2 == 0) ? 1 : 0;
            case "Tinj": return 1000 + throttle * 40;
        }
        return -1;
    }

    /** The 8 data bytes of a CAN frame at ms into the ride. */
    public byte[] frame(int messageId, long ms) {
        byte[] data = new byte[8];
        for (Signal s : signals) {
            if (s.messageId != messageId) continue;
            long value = Math.max(0, raw(s.name, ms));
            for (int i = 0; i < s.length; i++) {
                int bit = bitPosition(s.startBit, s.length, i, s.intel);
                if (bit < 0 || bit >= 64) continue;
                if (((value >> i) & 1) != 0) data[bit / 8] |= (byte) (1 << (bit % 8));
            }
        }
        return data;
    }

    /**
     * Cuts an unsigned field out of a frame: Intel fields start at their least significant bit
     * and run up; Motorola fields start at their most significant bit and run down the DBC's
     * bit numbering (bit 7 of a byte then bit 0... then bit 7 of the next byte).
     */
    public static long extract(byte[] data, int startBit, int length, boolean intel) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            int bit = bitPosition(startBit, length, i, intel);
            if (bit < 0 || bit >= 64) continue;
            if ((data[bit / 8] & (1 << (bit % 8))) != 0) value |= 1L << i;
        }
        return value;
    }

    /** Position (byte * 8 + bit) of the value's bit i (0 = least significant). */
    private static int bitPosition(int startBit, int length, int i, boolean intel) {
        if (intel) return startBit + i;
        int pos = startBit; // Motorola: the start bit holds the most significant bit
        for (int k = 0; k < length - 1 - i; k++) pos = (pos % 8 == 0) ? pos + 15 : pos - 1;
        return pos;
    }
}
