/*
 * Checks the DQV2 pieces one at a time, without a hardware link. It covers the packet builder and
 * parser against hand-computed bytes, and the receive buffer GNOCCA fed with noise, broken frames
 * and split frames. It drives the protocol manager's states directly through a
 * DraleLixV2DriverModule whose listener, Recorder, keeps the frames sent and the updates
 * delivered. It also decodes fast-structured data against the request that set it up. Frames from
 * DQV2PathTest.frame play the part of what a unit sends, and each test builds its own unit with a
 * distinct serial.
 */
package com.dralelix.sdk.core;

import static com.dralelix.sdk.core.DQV2PathTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The rules the DQV2 path rests on: framing and checksum, the handshake's states, decoding
 * fast-structured data by its request, and the receive buffer's edges.
 */
@RunWith(RobolectricTestRunner.class)
public class DQV2RulesTest {

    /**
     * Narrows ints to bytes so unsigned values such as 0xAA can be written directly.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void framingAndChecksum() {
        // write of 2 bytes: 44 51 00 27 05 | 01 0C 02 AA BB | sum8
        byte[] write = DQV2ProtocolParser.getPacketForMessage(new WriteValueMessage(12, bytes(0xAA, 0xBB)));
        // The sum comes to 565, so the last byte is 53 (0x35).
        assertArrayEquals(bytes(0x44, 0x51, 0, 0x27, 5, 1, 12, 2, 0xAA, 0xBB,
                (0x44 + 0x51 + 0x27 + 5 + 1 + 12 + 2 + 0xAA + 0xBB) & 0xFF), write);

        // 200-byte payload: two length bytes 0x80|hi, lo
        byte[] big = DQV2ProtocolParser.getPacketForMessage(new WriteValueMessage(12, new byte[197]));
        assertEquals(0x80, big[4] & 0xFF);
        assertEquals(200, big[5] & 0xFF);
        assertEquals(200, DQV2ProtocolParser.getPayloadForPacket(big).length);

        // garbage, a frame with a bad checksum, a good frame, then half a frame
        byte[] bad = frame(0x30, 1, 17, 1, 5);
        bad[bad.length - 1]++;
        byte[] good = frame(0x30, 1, 17, 1, 6);
        GNOCCA buffer = new GNOCCA();
        // A lone 0x44 that is not followed by 0x51 must be skipped as noise.
        buffer.put(bytes(0x00, 0x44, 0x13));
        buffer.put(bad);
        buffer.put(good);
        buffer.put(Arrays.copyOf(big, 100));
        // The noise and the frame with the wrong checksum are both passed over, and the first
        // valid frame comes out.
        assertArrayEquals(good, DQV2ProtocolParser.nextPacket(buffer));
        // Only the first 100 bytes of the large frame are buffered; the parser returns null and
        // keeps them rather than discarding them.
        assertNull(DQV2ProtocolParser.nextPacket(buffer));
        buffer.put(Arrays.copyOfRange(big, 100, big.length));
        assertArrayEquals(big, DQV2ProtocolParser.nextPacket(buffer));
        // Once the rest arrives, the whole frame is returned and nothing is left over.
        assertTrue(buffer.isEmpty());
    }

    /** Records what the driver hands on */
    static class Recorder implements DriverModuleListener {
        final List<byte[]> sent = new ArrayList<>();
        final List<Map<DQProperty, List<DQData>>> updates = new ArrayList<>();
        int connected;

        @Override public void onDQPropertiesAvailable(DriverModule d, DQUnit u, List<DQProperty> p) { }
        @Override public void onDQPropertyValueUpdate(DQObject o, Map<DQProperty, List<DQData>> m) { updates.add(m); }
        @Override public void onACKReceived(DQObject o, DQRequest r) { }
        @Override public void onACKError(DQObject o, DQRequest r, DQError e) { }
        @Override public boolean sendData(DQUnit u, byte[] data) { return sent.add(data); }
        @Override public void onDriverError(DriverModule d, DQUnit u, DQError e) { }
        @Override public synchronized void onDQUnitConnected(DriverModule d, DQUnit u) { connected++; notifyAll(); }
        @Override public void onDQUnitDisonnected(DriverModule d, DQUnit u) { }
    }

    @Test
    public void handshakeStates() throws Exception {
        DQUnit unit = new DQUnit("3000RULES0000001");
        DQV2ProtocolManager manager = unit.protocolManager;
        DraleLixV2DriverModule driver = new DraleLixV2DriverModule();
        Recorder recorder = new Recorder();
        driver.setListener(recorder);
        WriteValueMessage write = new WriteValueMessage(12, bytes(1));

        assertTrue(manager.getState() instanceof DisconnectedState);
        // A new unit is disconnected and refuses data messages.
        assertFalse(manager.sendDataMessage(write));

        // Starting the handshake sends exactly one frame, the CIAO with message id 112.
        assertTrue(manager.startHandshake(driver));
        assertTrue(manager.getState() instanceof HandshakeState);
        assertEquals(1, recorder.sent.size());
        assertEquals(112, DQV2ProtocolParser.getMidForPacket(recorder.sent.get(0)));
        // nothing but the unit's CIAO is taken during the handshake
        assertFalse(manager.sendDataMessage(write));
        // A data frame arriving during the handshake neither changes the state nor reaches the
        // listener.
        manager.onDataReceived(frame(0x30, 1, 17, 1, 5));
        assertTrue(manager.getState() instanceof HandshakeState);

        // The unit's CIAO alone moves the manager to ready.
        manager.onDataReceived(frame(112, 0, 1, 1));
        assertTrue(manager.getState() instanceof ReadyState);
        // The connection callback may come on another thread; it is awaited for up to 5 s under
        // the recorder's lock, and its synchronized notifyAll ends the wait early.
        synchronized (recorder) {
            long end = System.currentTimeMillis() + 5000;
            while (recorder.connected == 0 && System.currentTimeMillis() < end) {
                recorder.wait(100);
            }
        }
        assertEquals(1, recorder.connected);
        assertTrue(manager.sendDataMessage(write));

        manager.onDisconnection();
        assertTrue(manager.getState() instanceof DisconnectedState);
        assertFalse(manager.sendDataMessage(write));
        // The data frame from the handshake phase was never delivered as an update.
        assertTrue(recorder.updates.isEmpty());
    }

    @Test
    public void fastStructuredDataIsDecodedByItsRequest() throws Exception {
        DQUnit unit = new DQUnit("3000RULES0000002");
        unit.objectId = unit.serial;
        // Asks the shared registry for the object with this id, which updates are reported
        // against.
        SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(unit.serial);
        DraleLixV2DriverModule driver = new DraleLixV2DriverModule();
        Recorder recorder = new Recorder();
        driver.setListener(recorder);
        DQV2ProtocolManager manager = unit.protocolManager;
        // The handshake is started, but no CIAO answer is given; the updates below go to the
        // manager directly.
        manager.startHandshake(driver);

        List<DQProperty> properties = ConfigurationJSONV1ParsingUtilities.getDraleLixPropertiesFromJSON(unit,
                "{properties:[{name:'speed', read:{id:3}, channel:{type:0, id:0,"
                        + " configuration:{messageId:256, endian:0, startBit:0, len:12}}},"
                        + "{name:'vbatt', read:{id:9}, channel:{type:1, id:4}}]}");
        // Indexes the properties by read id: 3 to speed and 9 to vbatt.
        SparseArray<DraleLixProperty> byReadId = new SparseArray<>();
        for (DQProperty p : properties) {
            byReadId.put(((DraleLixProperty) p).getReadPropConf().identifier, (DraleLixProperty) p);
        }
        FastStructuredReqMessage request = new FastStructuredReqMessage(byReadId, 50, true, unit);
        // One sequence byte, then two bytes for each property; the 12-bit speed rounds up to 2
        // bytes.
        assertEquals(1 + 2 + 2, request.getReplyPacketLength());

        // data before any request is dropped
        manager.onFastStructuredUpdate(new FastStructuredDataMessage(frame(0x28, 0, 0x0F, 0xFF, 0, 1)));
        assertTrue(recorder.updates.isEmpty());

        // Records the request that later replies are decoded against.
        manager.sendMessage(request);
        // a payload that is not whole replies is dropped
        manager.onFastStructuredUpdate(new FastStructuredDataMessage(frame(0x28, 0, 0x0F, 0xFF, 0)));
        assertTrue(recorder.updates.isEmpty());

        // Sequence 7, then 0x0FFF = 4095 for speed and 0x012C = 300 for vbatt.
        manager.onFastStructuredUpdate(new FastStructuredDataMessage(frame(0x28, 7, 0x0F, 0xFF, 0x01, 0x2C)));
        assertEquals(1, recorder.updates.size());
        for (Map.Entry<DQProperty, List<DQData>> e : recorder.updates.get(0).entrySet()) {
            double expected = e.getKey().getName().equals("speed") ? 4095 : 300;
            assertEquals(expected, e.getValue().get(0).getDoubleValue(), 0);
        }
        assertEquals(2, recorder.updates.get(0).size());

        // after the stop request (0x29) fast data is no longer decoded
        manager.sendMessage(new FastStructuredReqMessage(null, 0, false, unit));
        manager.onFastStructuredUpdate(new FastStructuredDataMessage(frame(0x28, 7, 0x0F, 0xFF, 0x01, 0x2C)));
        assertEquals(1, recorder.updates.size());
        // Leaves this unit's manager disconnected.
        manager.onDisconnection();
    }

    @Test
    public void receiveBufferEdges() {
        GNOCCA buffer = new GNOCCA();
        buffer.put(bytes(1, 2, 3));
        // Indexes count from the oldest stored byte.
        assertEquals(3, buffer.getByte(2));
        try {
            // An index equal to the stored count is out of range.
            buffer.getByte(3);
            fail("read past the stored bytes");
        } catch (IndexOutOfBoundsException expected) {
        }

        // a write that wraps round the end of the 1024-byte array reads back in order
        buffer.take(3);
        // After taking 3 and then 1000 bytes, reading starts at 1003, so the next 100 bytes fill
        // positions 1003 to 1023 and wrap to 0 through 78.
        buffer.put(new byte[1000]);
        buffer.take(1000);
        byte[] wrapped = new byte[100];
        for (int i = 0; i < wrapped.length; i++) {
            wrapped[i] = (byte) i;
        }
        buffer.put(wrapped);
        assertEquals(99, buffer.getByte(99));
        // get reads without removing, since the same 100 bytes are taken again below.
        assertArrayEquals(wrapped, buffer.get(100));

        // more than fits: the array grows and keeps the order
        byte[] more = new byte[1500];
        Arrays.fill(more, (byte) 7);
        // 100 + 1500 = 1600 bytes exceed the 1024-byte array, forcing growth with the wrapped
        // bytes unwrapped in order.
        buffer.put(more);
        assertEquals(1600, buffer.bytesCount());
        assertArrayEquals(wrapped, buffer.take(100));
        assertEquals(7, buffer.getByte(1499));
        // Asking for more than is stored returns what there is.
        assertEquals(1500, buffer.take(2000).length);

        // a block that needs more than the largest array: growth stops at 131072 bytes, and the
        // newest bytes stay
        GNOCCA full = new GNOCCA();
        full.put(new byte[60000]);
        byte[] block = new byte[72000];
        block[71999] = 9;
        // 132000 bytes go in; 131071 are kept, one short of the array size, and the last byte
        // written sits at the last index.
        full.put(block);
        assertEquals(131072, full.size());
        assertEquals(131071, full.bytesCount());
        assertEquals(9, full.getByte(131070));
    }
}
