/*
 * Drives a unit whose configuration is already cached through the SDK as a whole, from discovery
 * through connect, fast subscription, incoming data, a single value update and a write to
 * disconnect, and checks each step against the exact frames exchanged. UnitLink takes the place of
 * hardware module 10 in the shared registry. It records every frame the SDK sends and answers the
 * SDK's CIAO (message id 112) with one of its own. setUp stores the configuration and swaps the
 * module in, and tearDown puts back whatever module 10 was before. frame builds both the frames
 * expected and the frames injected, and the two recording listeners turn callbacks into latches
 * and queues so the single test can wait on each step in turn.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A DQV2 unit found with a cached configuration, through the SDK as it is joined: discovery,
 * connection (CIAO handshake), fast-structured subscription and its data, value updates, writes.
 */
@RunWith(RobolectricTestRunner.class)
public class DQV2PathTest {

    /**
     * Used both as the discovery identifier and as the suffix of the preferences key the cached
     * configuration is stored under.
     */
    private static final String SERIAL = "3000C0DE00000001";
    /**
     * Two read properties on message channels plus one write property; the subscribe frame later
     * carries messageId 288 and 289 as 0x01 0x20 and 0x01 0x21, each followed by its startBit and
     * len.
     */
    private static final String CONFIG = "{name:'Scooter', properties:["
            + "{name:'EngineSpeed', read:{id:16}, channel:{type:0, id:0, configuration:{messageId:288, endian:0, startBit:8, len:16}}},"
            + "{name:'th2o', read:{id:17}, channel:{type:0, id:0, configuration:{messageId:289, endian:1, startBit:0, len:8}}},"
            + "{name:'cmd', write:{id:12}}]}";

    /** Stand-in for a DQV2 unit on hardware module 10: answers our CIAO with its own */
    static class UnitLink extends HardwareModule {
        /**
         * Every frame the SDK sends, in order; the test takes them one by one to match each
         * request.
         */
        final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        /**
         * Set by connect; receive passes it back to the listener, so it must be set before any
         * data is injected.
         */
        DQUnit unit;

        /**
         * Reports the connection at once on the calling thread, so the handshake starts inside
         * connect.
         */
        @Override public boolean connect(DQUnit unit) {
            this.unit = unit;
            listener.onConnection(this, unit);
            return true;
        }
        @Override public boolean disconnect(DQUnit unit) {
            listener.onDisconnection(this, unit);
            return true;
        }
        @Override public boolean isAvailable() { return true; }
        @Override public boolean sendData(DQUnit unit, byte[] data) {
            sent.add(data);
            // Only the CIAO gets an answer; every other frame is just recorded.
            if (DQV2ProtocolParser.getMidForPacket(data) == 112) {
                byte[] ciao = frame(112, 0, 1, 1, 4, 2, 0, 128);
                // in two pieces, as a link may cut it
                listener.onDataReceived(this, unit, Arrays.copyOfRange(ciao, 0, 4));
                // The first piece is 4 bytes, shorter than the 5-byte header, so the SDK must keep
                // partial data until the rest arrives.
                listener.onDataReceived(this, unit, Arrays.copyOfRange(ciao, 4, ciao.length));
            }
            return true;
        }
        void receive(byte[] data) { listener.onDataReceived(this, unit, data); }
        @Override public DQConnectivityType getDQConnectivityType() { return DQConnectivityType.Bluetooth_2_1; }
        /**
         * Must match the key 10 it is stored under in availableHardwareModules.
         */
        @Override public Integer getIdentifier() { return 10; }
    }

    /**
     * Builds 0x44 0x51 0 mid length payload checksum, where the checksum is the low byte of the
     * sum of all the bytes before it; for example, frame(0x30, 1, 17, 1, 0x60) sums to 316 and
     * ends in 60 (0x3C).
     */
    static byte[] frame(int mid, int... payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = 0x44; f[1] = 0x51; f[2] = 0; f[3] = (byte) mid; f[4] = (byte) payload.length;
        int sum = 0x44 + 0x51 + mid + payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[5 + i] = (byte) payload[i];
            // Masking adds each value as the unsigned byte actually stored, so the checksum
            // matches what a receiver sums.
            sum += payload[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    private final UnitLink link = new UnitLink();
    /**
     * Whatever module 10 was before this test, so tearDown can restore it.
     */
    private HardwareModule previousModule10;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DQManager.MAIN_INSTANCE.init(ctx);
        // Places the configuration where the SDK looks for a cached one for this serial; commit
        // writes synchronously, so it is in place before discovery runs.
        ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE).edit()
                .putString("DQObject-" + SERIAL, CONFIG).commit();
        previousModule10 = SharedObjects.MAIN_INSTANCE.availableHardwareModules.get(10);
        // CoreLogic must be the listener so the link's connection and data callbacks reach the
        // SDK.
        link.setListener(CoreLogic.MAIN_INSTANCE);
        SharedObjects.MAIN_INSTANCE.availableHardwareModules.put(10, link);
    }

    @After
    public void tearDown() {
        // Clears this test's manager listener so it does not receive events after the test ends.
        DQManager.MAIN_INSTANCE.setListener(null);
        if (previousModule10 != null) {
            SharedObjects.MAIN_INSTANCE.availableHardwareModules.put(10, previousModule10);
        } else {
            SharedObjects.MAIN_INSTANCE.availableHardwareModules.remove(10);
        }
    }

    @Test
    public void cachedUnitIsDiscoveredConnectedAndStreamsValues() throws Exception {
        final CountDownLatch discovered = new CountDownLatch(1);
        final List<String> namesAtDiscovery = new ArrayList<>();
        final DQObject[] found = new DQObject[1];
        DQManager.MAIN_INSTANCE.setListener(new RecordingManagerListener() {
            @Override public void onNewObjectDiscovered(DQObject object) {
                // The names are copied at discovery time to show the cached properties are already
                // there before any connection.
                namesAtDiscovery.addAll(object.getPropertiesByName().keySet());
                found[0] = object;
                discovered.countDown();
            }
        });
        CoreLogic.MAIN_INSTANCE.onDQUnitDiscovered(SERIAL, new MqttIdentifier(SERIAL));
        // Runs the tasks posted to the main looper in that span, so a discovery callback delivered
        // through it can fire before the wait.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(discovered.await(5, TimeUnit.SECONDS));
        DQObject object = found[0];
        assertEquals("Scooter", object.getName());
        assertTrue(namesAtDiscovery.containsAll(Arrays.asList("EngineSpeed", "th2o", "cmd")));

        RecordingObjectListener events = new RecordingObjectListener();
        object.setListener(events);
        assertTrue(object.connect());
        assertTrue(events.connected.await(5, TimeUnit.SECONDS));
        // The SDK's CIAO is the first frame it sends, and it is already recorded once the
        // connection is reported.
        assertArrayEquals(frame(112, 0, 1, 1, 3, 2, 0, 0, 2, 1, 1, 4, 2, 0, 255), link.sent.poll());

        // Expected payload: 0, 0, then the period 100, then 8 bytes per property; EngineSpeed ends
        // 0x01 0x20, 8, 16 (message 288, start bit 8, 16 bits) and th2o ends 0x01 0x21, 0, 8.
        assertTrue(object.fastSubscribeToProperties(Arrays.asList("EngineSpeed", "th2o"), 100, false));
        assertArrayEquals(frame(0x28, 0, 0, 100,
                0, 0, 0, 0, 0x01, 0x20, 8, 16,
                0, 0, 0x20, 0, 0x01, 0x21, 0, 8), link.sent.poll(5, TimeUnit.SECONDS));

        // two replies of sequence + 2 + 1 bytes
        link.receive(frame(0x28, 1, 0x0B, 0xB8, 0x5A, 2, 0x0C, 0x1C, 0x5B));
        Map<String, List<Double>> values = events.nextValues();
        // Each reply is a sequence byte, 2 bytes for EngineSpeed and 1 for th2o: 0x0BB8 = 3000
        // with 0x5A = 90, then 0x0C1C = 3100 with 0x5B = 91, kept in reply order.
        assertEquals(Arrays.asList(3000.0, 3100.0), values.get("EngineSpeed"));
        assertEquals(Arrays.asList(90.0, 91.0), values.get("th2o"));

        // Carries th2o's read id 17 and the byte 0x60, which reads back as 96.
        link.receive(frame(0x30, 1, 17, 1, 0x60));
        assertEquals(Arrays.asList(96.0), events.nextValues().get("th2o"));

        DQData command = new DQData(new byte[]{1, 2});
        assertTrue(object.write(command, "cmd", false));
        // Payload 1, cmd's write id 12, the length 2, then the two data bytes.
        assertArrayEquals(frame(0x27, 1, 12, 2, 1, 2), link.sent.poll(5, TimeUnit.SECONDS));

        assertTrue(object.disconnect());
        assertTrue(events.disconnected.await(5, TimeUnit.SECONDS));
        // After disconnect, the unit bound by connect has its protocol manager back in the
        // disconnected state.
        assertTrue(link.unit.protocolManager.getState() instanceof DisconnectedState);
    }

    /**
     * Turns object callbacks into latches for connect and disconnect and a queue of data updates
     * the test can wait on.
     */
    static class RecordingObjectListener implements DQObjectListener {
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        final BlockingQueue<Map<DQProperty, List<DQData>>> data = new LinkedBlockingQueue<>();

        /**
         * Waits up to 5 s for the next update and maps each property name to its values in arrival
         * order; if none comes, poll gives null and the loop throws, which fails the test.
         */
        Map<String, List<Double>> nextValues() throws InterruptedException {
            Map<DQProperty, List<DQData>> map = data.poll(5, TimeUnit.SECONDS);
            Map<String, List<Double>> byName = new HashMap<>();
            for (Map.Entry<DQProperty, List<DQData>> entry : map.entrySet()) {
                List<Double> list = new ArrayList<>();
                for (DQData d : entry.getValue()) {
                    list.add(d.getDoubleValue());
                }
                byName.put(entry.getKey().getName(), list);
            }
            return byName;
        }

        @Override public void onConnectionEstablished() { connected.countDown(); }
        @Override public void onConnectionFailed(DQError error) { }
        @Override public void onDisconnection() { disconnected.countDown(); }
        @Override public void onErrorOccurred(DQError error) { }
        @Override public void onPropertiesUpdated() { }
        @Override public void onDataReceived(Map<DQProperty, List<DQData>> updates) { data.add(updates); }
        @Override public void onCommandRequestACKed(DQRequestType t, Collection<? extends DQProperty> p) { }
        @Override public void onCommandRequestACKError(DQRequestType t, Collection<? extends DQProperty> p, DQError e) { }
        @Override public void onWriteRequestACKed(Map<? extends DQProperty, ? extends DQData> m) { }
        @Override public void onWriteRequestACKError(Map<? extends DQProperty, ? extends DQData> m, DQError e) { }
    }

    /**
     * Does nothing for any event, so a test overrides only the callback it needs.
     */
    static class RecordingManagerListener implements DQManagerListener {
        @Override public void onNewObjectDiscovered(DQObject object) { }
        @Override public void onObjectPropertiesUpdated(DQObject object) { }
        @Override public void onObjectConnected(DQObject object) { }
        @Override public void onObjectDisconnected(DQObject object) { }
        @Override public void onDataReceived(DQObject object, Map<DQProperty, List<DQData>> data) { }
        @Override public void onRequestACKed(DQObject object, DQRequest request) { }
        @Override public void onDiscoveryError(DQError error) { }
        @Override public void onErrorOccurred(DQError error) { }
    }
}
