/*
 * Stand-in for the BT-router inside the PMP2 unit (a device that can't be had here). It answers
 * the router frames the app writes to the unit's "write" property with the reply frames the unit
 * sends back through its "read" property, from a small device table it keeps and changes.
 * Frames as BTRouterParser and BTRouterCommand fix them: type 1 command/reply (bit 6 of the
 * second byte set in a reply), type 2 event; single 9-byte frames or multi frames.
 * An inquiry takes its time (one found device every INQUIRY_STEP_MS, then the end) and can be
 * aborted; a device it associates is paired, not connected: setConnected(row, ..) is the device
 * coming in range or going, which the router reports with DeviceConnected / DeviceDisconnected.
 */
package standin.pmp2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class BtRouter {

    /** One row of the associated-device table. */
    public static class Row {
        public String name;
        public byte[] address;
        public int autoConnection = 1, connectionType, volume = 8, source;
        public boolean connected;

        Row(String name, byte[] address, int connectionType, boolean connected) {
            this.name = name;
            this.address = address;
            this.connectionType = connectionType;
            this.connected = connected;
        }
    }

    /** An event the router sends by itself once its time has come. */
    private static class Timed {
        final long due;
        final byte[] frame;
        final boolean inquiry;

        Timed(long due, byte[] frame, boolean inquiry) {
            this.due = due;
            this.frame = frame;
            this.inquiry = inquiry;
        }
    }

    public static final String SW_VERSION = "2.1.0";
    public static final long INQUIRY_STEP_MS = 400;

    private final TreeMap<Integer, Row> table = new TreeMap<>();
    private final List<Row> nearby = new ArrayList<>();
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final List<Timed> timed = new ArrayList<>();
    private String name = "BT-ROUTER";
    private int mode;
    private int driver;

    public BtRouter() {
        table.put(0, new Row("Rider phone", new byte[]{0x10, 0x20, 0x30, 0x40, 0x50, 0x01}, 0, true));
        table.put(1, new Row("Intercom", new byte[]{0x10, 0x20, 0x30, 0x40, 0x50, 0x02}, 2, false));
        nearby.add(new Row("Passenger headset", new byte[]{0x22, 0x33, 0x44, 0x55, 0x66, 0x01}, 1, false));
        nearby.add(new Row("Navigator", new byte[]{0x22, 0x33, 0x44, 0x55, 0x66, 0x02}, 3, false));
    }

    public synchronized TreeMap<Integer, Row> table() {
        return new TreeMap<>(table);
    }

    public synchronized String name() {
        return name;
    }

    public synchronized int mode() {
        return mode;
    }

    /**
     * The associated device of a row connects (comes in range) or disconnects (goes); the router
     * reports the change as an event.
     */
    public synchronized void setConnected(int row, boolean connected) {
        Row r = table.get(row);
        if (r == null || r.connected == connected) return;
        r.connected = connected;
        timed.add(new Timed(0, frame(2, connected ? 0x7E02 : 0x7E03, new byte[]{(byte) row}), false));
    }

    /**
     * The events the router sends by itself whose time has come, in order.
     */
    public synchronized List<byte[]> due(long now) {
        List<byte[]> out = new ArrayList<>();
        while (!timed.isEmpty() && timed.get(0).due <= now) out.add(timed.remove(0).frame);
        return out;
    }

    /**
     * Takes bytes written by the app; returns the frames to send back, in order.
     */
    public synchronized List<byte[]> receive(byte[] data) {
        rx.write(data, 0, data.length);
        List<byte[]> out = new ArrayList<>();
        byte[] buf = rx.toByteArray();
        int ix = 0;
        while (ix < buf.length) {
            if (buf[ix] != 1) { // not a command start
                ix++;
                continue;
            }
            if (buf.length - ix < 9) break;
            int m = buf[ix + 1] & 0xFF;
            int size = 9;
            if ((m & 0x80) != 0) {
                int len = ((m & 0x0F) << 8) | (buf[ix + 2] & 0xFF);
                size = 1 + 8 * (1 + (Math.max(0, len - 4) + 6) / 7);
            }
            if (buf.length - ix < size) break;
            command(Arrays.copyOfRange(buf, ix + 1, ix + size), out);
            ix += size;
        }
        rx.reset();
        rx.write(buf, ix, buf.length - ix);
        return out;
    }

    private void command(byte[] f, List<byte[]> out) {
        int id;
        byte[] args;
        if ((f[0] & 0x80) == 0) {
            id = ((f[1] & 0xFF) << 8) | (f[2] & 0xFF);
            args = Arrays.copyOfRange(f, 3, 3 + Math.min(5, f[0] & 0x0F));
        } else {
            id = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
            int len = ((f[0] & 0x0F) << 8) | (f[1] & 0xFF);
            ByteArrayOutputStream a = new ByteArrayOutputStream();
            a.write(f, 4, 4);
            for (int b = 8; b < f.length; b += 8) a.write(f, b + 1, 7);
            args = Arrays.copyOf(a.toByteArray(), len);
        }
        int arg0 = args.length > 0 ? args[0] & 0xFF : 0;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int result = 0;
        List<byte[]> events = new ArrayList<>();
        switch (id) {
            case 0xFE00: // set bluetooth mode
                mode = arg0;
                events.add(frame(2, 0x0000, new byte[]{(byte) mode}));
                break;
            case 0xFE01: // inquiry
                if (mode != 1) {
                    result = 1;
                    break;
                }
                long now = System.currentTimeMillis();
                for (int i = 0; i < nearby.size(); i++) {
                    Row r = nearby.get(i);
                    ByteArrayOutputStream e = new ByteArrayOutputStream();
                    e.write(i);
                    e.write(r.address, 0, 6);
                    putString(e, r.name);
                    timed.add(new Timed(now + INQUIRY_STEP_MS * (i + 1), frame(2, 0x7E00, e.toByteArray()), true));
                }
                timed.add(new Timed(now + INQUIRY_STEP_MS * (nearby.size() + 1), frame(2, 0x7E01, new byte[0]), true));
                break;
            case 0xFE02: // abort inquiry: nothing more of it is sent
                timed.removeIf(t -> t.inquiry);
                break;
            case 0xFE03: { // associate with an inquiry entry
                Row found = arg0 < nearby.size() ? nearby.get(arg0) : null;
                if (found == null) {
                    result = 1;
                    break;
                }
                int row = 0;
                while (table.containsKey(row)) row++;
                Row added = new Row(found.name, found.address, args.length > 3 ? args[3] & 0xFF : 0, false);
                table.put(row, added);
                events.add(frame(2, 0x7E04, new byte[]{(byte) row}));
                break;
            }
            case 0xFE04: { // read associated table row
                Row r = table.get(arg0);
                if (r == null) {
                    result = 1;
                    break;
                }
                data.write(arg0);
                data.write(r.autoConnection);
                data.write(r.connectionType);
                data.write(r.volume);
                data.write(r.source);
                putString(data, r.name);
                break;
            }
            case 0xFE05: { // modify
                Row r = table.get(arg0);
                if (r == null || args.length < 5) {
                    result = 1;
                    break;
                }
                r.autoConnection = args[1] & 0xFF;
                r.connectionType = args[2] & 0xFF;
                r.volume = args[3] & 0xFF;
                r.source = args[4] & 0xFF;
                break;
            }
            case 0xFE06: { // delete
                Row r = table.remove(arg0);
                if (r == null) result = 1;
                else if (r.connected) events.add(frame(2, 0x7E03, new byte[]{(byte) arg0}));
                break;
            }
            case 0xFE07:
                table.clear();
                break;
            case 0xFE08:
                driver = arg0;
                break;
            case 0xFE0A: { // devices list: 1 connected, 0 associated
                int count = 0;
                ByteArrayOutputStream rows = new ByteArrayOutputStream();
                for (Integer row : table.keySet()) {
                    Row r = table.get(row);
                    if (arg0 == 1 && !r.connected) continue;
                    rows.write(row);
                    putString(rows, r.name);
                    count++;
                }
                data.write(count);
                data.write(rows.toByteArray(), 0, rows.size());
                break;
            }
            case 0xFE0B: // bluetooth information: the router's name
                putString(data, name);
                break;
            case 0xFE0C: { // set bluetooth name
                int end = 0;
                while (end < args.length && args[end] != 0) end++;
                name = new String(args, 0, end, StandardCharsets.UTF_8);
                break;
            }
            case 0xFE0D: { // connected profiles of a row
                Row r = table.get(arg0);
                data.write(r != null && r.connected ? 0x03 : 0x00);
                break;
            }
            case 0xFF06:
                putString(data, SW_VERSION);
                break;
            case 0xFE0E: case 0xF909: case 0xFB00: case 0xFD05:
                break;
            default:
                result = 0x01;
        }
        byte[] payload = data.toByteArray();
        byte[] withResult = new byte[payload.length + 1];
        withResult[0] = (byte) result;
        System.arraycopy(payload, 0, withResult, 1, payload.length);
        out.add(frame(1, id, withResult));
        out.addAll(events);
    }

    private static void putString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
        out.write(0);
    }

    /**
     * A reply (type 1) or event (type 2) frame: single when the data fit 5 bytes, else multi.
     */
    static byte[] frame(int type, int id, byte[] data) {
        int flag = type == 1 ? 0x40 : 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        if (data.length <= 5) {
            out.write(flag | data.length);
            out.write(id >> 8);
            out.write(id);
            out.write(data, 0, data.length);
            for (int i = data.length; i < 5; i++) out.write(0);
            return out.toByteArray();
        }
        out.write(0x80 | flag | ((data.length >> 8) & 0x0F));
        out.write(data.length);
        out.write(id >> 8);
        out.write(id);
        out.write(data, 0, 4);
        int seq = 1;
        for (int ix = 4; ix < data.length; ix += 7) {
            out.write(0xA0 | (seq++ & 0x0F));
            for (int k = ix; k < ix + 7; k++) out.write(k < data.length ? data[k] : 0);
        }
        return out.toByteArray();
    }
}
