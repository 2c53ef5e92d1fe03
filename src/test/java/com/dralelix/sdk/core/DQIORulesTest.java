/*
 * Runs Robolectric checks on the rules below the DQIO transports, either by feeding hand-built
 * encrypted packets straight into the protocol parser and driver module, or by driving DQIOUnit
 * and DQManager over the Bluetooth shadows. Before each test, setUp points MQTT at the local
 * broker, rebuilds the Bluetooth discoverers and BLE module on the shared singletons, and routes
 * newly discovered objects into the discovered queue. tearDown stops discovery and detaches that
 * listener, because those singletons outlive a test. The helpers await, cache and discover come
 * from DQIOTransportsTest. values() builds VALUES packets with the same crypter the driver test
 * hands to its unit, so the bytes it builds decode there.
 */
package com.dralelix.sdk.core;

import static com.dralelix.sdk.core.DQIOTransportsTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dralelix.sdk.utils.ByteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.dqio.DQIOUnit;

/**
 * The rules the DQIO transports rest on: packet framing, gathering values from chunks,
 * AuthenticationV1's accept and refuse branches, what the discoverers report, and the BLE
 * service's single sender thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DQIOTransportsTest.ShadowInsecureRfcomm.class)
public class DQIORulesTest {

    /**
     * One crypter encodes and decodes every packet built by hand here, and is given to the unit in
     * the driver test so those packets read back; in the authentication test it serves as a key
     * under which the unit's ack must not read.
     */
    final Crypter crypter = new DraleLixBLECrypter("0123456789abcdef0123456789abcdef".getBytes(), "fedcba9876543210".getBytes());
    /**
     * Filled by the DQManager listener installed in setUp; tests drain it with
     * DQIOTransportsTest.discover and clear it when only later reports should count.
     */
    final BlockingQueue<DQObject> discovered = new LinkedBlockingQueue<>();
    Context ctx;

    @Before
    public void setUp() throws Exception {
        // Set ahead of init so the broker address is in place whenever the MQTT side looks it up.
        System.setProperty(MqttHardwareModule.BROKER_PROPERTY, DQIOTransportsTest.BROKER);
        ctx = RuntimeEnvironment.getApplication();
        // Only classic Bluetooth is reported here; the tests that need BLE turn that feature on
        // themselves.
        Shadows.shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        DQManager.MAIN_INSTANCE.init(ctx);
        // Each test has its own application and adapter, while the SDK singletons persist, so the
        // Bluetooth discoverers and BLE module are built anew on them.
        DQIOTransportsTest.freshBluetoothModules();
        DQManager.MAIN_INSTANCE.setListener(new DQIOTransportsTest.Manager(discovered));
    }

    @After
    public void tearDown() {
        // DQManager is a singleton: discovery left running, or this listener left set, would push
        // objects into a finished test's queue.
        DQManager.MAIN_INSTANCE.stopDiscovery();
        DQManager.MAIN_INSTANCE.setListener(null);
    }

    @Test
    public void packetsAreBuiltAndReadInWholeAesBlocks() {
        // Ids 16 and 0x1234 go as two big-endian bytes each. The plain packet starts with its own
        // length, 8, which counts the length byte, three header bytes and the two ids, and zero
        // padding fills the rest of one 16-byte block.
        byte[] subscribe = ByteUtils.getPrimitiveArray(DraleLixIOProtocolParser.staticGetCommandMessageForMultipleIDs(
                new short[]{16, 0x1234}, DraleLixIOProtocolParser.CMD_SUBSCRIBE, crypter, true));
        assertArrayEquals(new byte[]{8, 1, 1, 2, 0, 16, 0x12, 0x34, 0, 0, 0, 0, 0, 0, 0, 0}, crypter.decrypt(subscribe));
        // The size reported is the whole encrypted length, here one block of 16.
        assertEquals(16, DraleLixIOProtocolParser.staticGetPacketSize(subscribe, crypter));
        // Only the length byte and the padding are dropped, leaving the 7 bytes after the length
        // byte.
        assertArrayEquals(new byte[]{1, 1, 2, 0, 16, 0x12, 0x34}, DraleLixIOProtocolParser.staticGetByteFromPacket(subscribe, crypter));

        // 26 bytes: two blocks, the first one tells
        byte[] value = new byte[20];
        // A non-zero last byte lets body[24] below show that nothing was lost across the block
        // boundary.
        value[19] = 7;
        byte[] write = ByteUtils.getPrimitiveArray(DraleLixIOProtocolParser.staticGetWriteMessage((short) 32, value, crypter, false));
        assertEquals(32, write.length);
        // The first block alone tells the full size, 32, so a reader knows to wait for the second
        // block.
        assertEquals(32, DraleLixIOProtocolParser.staticGetPacketSize(Arrays.copyOf(write, 16), crypter));
        byte[] body = DraleLixIOProtocolParser.staticGetByteFromPacket(write, crypter);
        // 25 is 26 less the length byte: five header bytes ending in id 32 and size 20, then the
        // 20 value bytes.
        assertEquals(25, body.length);
        assertArrayEquals(new byte[]{3, 0, 0, 32, 20}, Arrays.copyOf(body, 5));
        assertEquals(7, body[24]);

        // no packet: a block with no length, a packet cut short, one longer than its length byte counts
        assertEquals(-1, DraleLixIOProtocolParser.staticGetPacketSize(crypter.encrypt(new byte[16]), crypter));
        // With only the first block of a two-block packet, the result is null rather than a
        // partial body.
        assertNull(DraleLixIOProtocolParser.staticGetByteFromPacket(Arrays.copyOf(write, 16), crypter));
        // 130 ids take 260 bytes, more than one length byte can count, so nothing is built and the
        // returned vector is empty.
        assertEquals(0, DraleLixIOProtocolParser.staticGetCommandMessageForMultipleIDs(
                new short[130], DraleLixIOProtocolParser.CMD_READ, crypter, false).size());
    }

    /** A VALUES packet: [length][4][count] then [id][size][value] each */
    byte[] values(int... idSizeValues) {
        // Arguments come in groups of id, size, then that many value bytes, and the loop steps 2 +
        // size per group. For example values(16, 2, 1, 44) gives plain bytes 8, 4, 1, 0, 16, 2, 1,
        // 44.
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // The length and count bytes start as 0 and are filled in once the loop has counted them.
        p.write(0);
        p.write(4);
        p.write(0);
        int count = 0;
        for (int i = 0; i < idSizeValues.length; i += 2 + idSizeValues[i + 1], count++) {
            // The id goes high byte first; ByteArrayOutputStream.write keeps only the low 8 bits
            // of each int.
            p.write(idSizeValues[i] >> 8);
            p.write(idSizeValues[i]);
            // With k = 1 the size itself is written, then k = 2 up to size + 1 writes the value
            // bytes.
            for (int k = 1; k < 2 + idSizeValues[i + 1]; k++) {
                p.write(idSizeValues[i + k]);
            }
        }
        byte[] plain = p.toByteArray();
        // As in the framing test, the length counts itself and the header, giving 8 in the example
        // above.
        plain[0] = (byte) plain.length;
        plain[2] = (byte) count;
        return crypter.encrypt(plain);
    }

    @Test
    public void valuesAreGatheredAcrossChunksAndMatchedByReadId() {
        // The unit gets its serial as object id and the test crypter, and a DQObject is obtained
        // for that id, which the update callback below then receives.
        DQUnit unit = SharedObjects.MAIN_INSTANCE.obtainDQUnitFromSerial("0100000000000099");
        unit.objectId = unit.serial;
        unit.crypter = crypter;
        SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(unit.objectId);
        // Read ids 16 and 32 are the ids values() tags each value with; the driver matches
        // incoming ids against them.
        new DraleLixProperty(unit, "level").setReadPropConf(new DraleLixPropertyConfiguration(16, 0));
        new DraleLixProperty(unit, "relay").setReadPropConf(new DraleLixPropertyConfiguration(32, 0));
        // a unit made anew for the serial finds the same properties
        assertNotNull(DraleLixProperty.getDraleLixPropertyForReadIdentifier(new DQUnit(unit.serial), (short) 16));
        // Each update is stored as a map from property name to values, in arrival order.
        final List<Map<String, List<Double>>> updates = new ArrayList<>();
        DraleLixIODriverModule driver = new DraleLixIODriverModule();
        driver.setListener(new CoreLogicStandIn() {
            @Override public void onDQPropertyValueUpdate(DQObject object, Map<DQProperty, List<DQData>> map) {
                updates.add(DQIOTransportsTest.Events.byName(map));
            }
        });
        // The driver is told of the connection before any bytes arrive for the unit.
        driver.onConnection(unit);

        // Packet a carries level 0x012C = 300. Packet b carries level 0x0190 = 400 and 0x019A =
        // 410, relay 1, and id 99, which no property has.
        byte[] a = values(16, 2, 1, 44);
        byte[] b = values(16, 2, 1, 0x90, 16, 2, 1, 0x9A, 32, 1, 1, 99, 1, 5);     // 99: no such property
        byte[] stream = new byte[a.length + b.length];
        System.arraycopy(a, 0, stream, 0, a.length);
        System.arraycopy(b, 0, stream, a.length, b.length);
        // Five bytes are less than one block, so the driver has to hold them and report nothing
        // yet.
        driver.onDataReceivedFromUnit(unit, Arrays.copyOfRange(stream, 0, 5));
        assertTrue(updates.isEmpty());
        // This chunk completes a and runs partway into b, which is still short, so exactly one
        // update comes out.
        driver.onDataReceivedFromUnit(unit, Arrays.copyOfRange(stream, 5, 36));
        assertEquals(1, updates.size());
        assertEquals(Arrays.asList(300.0), updates.get(0).get("level"));
        // The rest of b completes it: both level values arrive together in packet order, along
        // with relay, and id 99 is left out.
        driver.onDataReceivedFromUnit(unit, Arrays.copyOfRange(stream, 36, stream.length));
        assertEquals(2, updates.get(1).size());
        assertEquals(Arrays.asList(400.0, 410.0), updates.get(1).get("level"));
        assertEquals(Arrays.asList(1.0), updates.get(1).get("relay"));

        // bytes that start no packet are dropped, and the next packet is read
        driver.onDataReceivedFromUnit(unit, crypter.encrypt(new byte[16]));
        driver.onDataReceivedFromUnit(unit, a);
        assertEquals(3, updates.size());
    }

    @Test
    public void authenticationAnswersTheUnitAndRefusesForgeries() throws Exception {
        // The unit accepts AuthenticationV1's answer to its own challenge until setPassword gives
        // it a different password.
        DQIOUnit unit = DQIOUnit.attachLE(ctx, "0000000000000098", "00:11:22:33:44:98");
        try {
            // accepted: the unit takes the answer, and its ack reads "OK" under the session key
            Vector<byte[]> auth = AuthenticationV1.computePassword(unit.challenge());
            assertEquals(64, auth.elementAt(0).length);
            byte[] ack = unit.answer(auth.elementAt(0));
            assertNotNull(ack);
            assertTrue(AuthenticationV1.isAuthAck(ack, new DraleLixBLECrypter(auth.elementAt(1), auth.elementAt(2))));
            // The same ack does not read as one under the test crypter, so the check depends on
            // the session key.
            assertFalse(AuthenticationV1.isAuthAck(ack, crypter));

            // refused: a challenge whose markers don't read right, or that carries another password
            byte[] challenge = unit.challenge();
            // One flipped bit in byte 40 is enough: computePassword returns null rather than a
            // wrong answer.
            challenge[40] ^= 1;
            assertNull(AuthenticationV1.computePassword(challenge));
            unit.setPassword("ANOTHER_BLE_PASSWORD_OF_32_CHARS");
            assertNull(AuthenticationV1.computePassword(unit.challenge()));
        } finally {
            unit.detach();
        }
    }

    @Test
    public void forgedBluetooth21UnitIsRefused() throws Exception {
        // The '1' at index 1 marks a Bluetooth 2.1 serial, so the connection runs over the RFCOMM
        // shadow.
        String serial = "0100000000000097";
        // The cached config gives the discovered object its name and properties.
        DQIOTransportsTest.cache(ctx, serial, DQIOTransportsTest.IO_CONFIG);
        DQIOUnit unit = DQIOUnit.attach(ctx, serial, "00:11:22:33:44:97");
        // Under this different password, the unit's challenge is one that computePassword refuses.
        unit.setPassword("ANOTHER_BLE_PASSWORD_OF_32_CHARS");
        try {
            DQObject object = DQIOTransportsTest.discover(discovered, serial);
            DQManager.MAIN_INSTANCE.stopDiscovery();
            final DQIOTransportsTest.Events events = new DQIOTransportsTest.Events();
            object.setListener(events);
            // connect returning true only means the attempt began; authentication has not happened
            // yet.
            assertTrue(object.connect());
            // Waits until the unit has sent its challenge, so the refusal path is under way.
            await(unit::hasChallenged);
            Thread.sleep(300);
            // The sleep gives real time to work on other threads. The idle then moves the main
            // looper's clock by T_CONNECT, so a connect timer still pending fires and reports
            // failure.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DQObjectTimersHandler.T_CONNECT));
            assertTrue(events.failed);
            // No answer ever reached the unit, and the object did not end up connected.
            assertFalse(unit.wasAnswered());
            assertFalse(object.isConnected());
        } finally {
            unit.detach();
        }
    }

    @Test
    public void discoverersReportOnlyWhileDiscoveringAndOnlyTheirUnits() throws Exception {
        // Bluetooth 2.1: after a stop, a device that someone else's inquiry finds is not reported
        String serial = "0100000000000096";
        DQIOTransportsTest.cache(ctx, serial, DQIOTransportsTest.IO_CONFIG);
        DQIOUnit unit = DQIOUnit.attach(ctx, serial, "00:11:22:33:44:96");
        try {
            // Discovery first finds the unit once, so the unit is known before the stop.
            DQIOTransportsTest.discover(discovered, serial);
            DQManager.MAIN_INSTANCE.stopDiscovery();
            // Reports queued before the stop are dropped, so only later ones count.
            discovered.clear();
            // The unit shows itself to an inquiry again. The looper runs twice with a real pause
            // between, so any late report has time to land.
            unit.announce();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(discovered.poll());
        } finally {
            unit.detach();
        }

        // MQTT: a unit's property topics, each serial once; command topics and others are no unit
        final List<String> serials = new ArrayList<>();
        // One listener collects serials for both the MQTT and the BLE discoverer.
        DiscovererListener listener = new DiscovererListener() {
            @Override public void onDQUnitDiscovered(String serial, HardwareIdentifier id) { serials.add(serial); }
            @Override public void onDiscoveryError(DQError error) { }
        };
        MqttDiscoverer mqtt = new MqttDiscoverer(listener);
        // Two topics share serial ...95. One is a command topic, one serial has '0' at index 3
        // rather than the MQTT '1', and one is no serial at all.
        for (String topic : new String[]{"0001000000000095/temperature", "0001000000000095/relay",
                "0001000000000094/relay/command", "0000000000000094/level", "home/level"}) {
            mqtt.onTopic(topic);
        }
        assertEquals(Arrays.asList("0001000000000095"), serials);

        // BLE: a scan stopped by hand and started again runs its own 30 s
        Shadows.shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BLEDiscoverer ble = new BLEDiscoverer(listener);
        // 20 s, a stop, a restart, then 15 s more: 35 s after the first start but only 15 s into
        // the second. The scan must still be on, because a timer left over from the first start
        // would have ended it at 30 s.
        ble.startDiscovering();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ble.stopDiscovering();
        ble.startDiscovering();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        ble.stopDiscovering();
    }

    @Test
    public void bleServiceKeepsOneSenderThread() throws Exception {
        Shadows.shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The service is created directly rather than bound, and connect is called on it twice for
        // one device.
        BluetoothLEService service = Robolectric.buildService(BluetoothLEService.class).create().get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:93");
        // Sender threads from earlier tests may still be alive, so the count is taken relative to
        // this starting value.
        final int before = senders();
        assertTrue(service.connect(device));
        service.connect(device);        // again, as a retry does
        try {
            // The two connects together must add exactly one sender thread.
            await(() -> senders() == before + 1);
        } finally {
            service.close();
        }
    }

    /**
     * Counts live threads across the whole JVM by the sender's thread name.
     */
    static int senders() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().equals("DraleLix BLE Send Data")) n++;
        }
        return n;
    }

    /** A driver listener that takes nothing but what a test overrides */
    static class CoreLogicStandIn implements DriverModuleListener {
        @Override public void onDQPropertiesAvailable(DriverModule d, DQUnit u, List<DQProperty> p) { }
        @Override public void onDQPropertyValueUpdate(DQObject o, Map<DQProperty, List<DQData>> m) { }
        @Override public void onACKReceived(DQObject o, DQRequest r) { }
        @Override public void onACKError(DQObject o, DQRequest r, DQError e) { }
        /**
         * Reports every send as successful without sending, so the driver never takes a failure
         * path.
         */
        @Override public boolean sendData(DQUnit u, byte[] data) { return true; }
        @Override public void onDriverError(DriverModule d, DQUnit u, DQError e) { }
        @Override public void onDQUnitConnected(DriverModule d, DQUnit u) { }
        @Override public void onDQUnitDisonnected(DriverModule d, DQUnit u) { }
    }
}
