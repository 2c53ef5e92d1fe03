/*
 * Received chunks from the hardware module are appended to a per-unit buffer and cut into whole
 * encrypted packets, each one's size learned by decrypting its first 16-byte block; each VALUES
 * packet is decoded into value updates for the listener. Requests go the other way: read,
 * subscribe and unsubscribe put the properties' read ids into one command packet, a write puts the
 * write id and raw value into a write packet, and both leave through listener.sendData. A unit's
 * buffer exists only between onConnection and onDisconnection; data for a unit without one is
 * ignored.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Driver 1: DQIO units over Bluetooth 2.1 / BLE (DraleLixIOProtocolParser). Properties come from
 * the object's cached JSON-V1 configuration; read, subscribe and unsubscribe send command packets
 * with the properties' read ids, and a write sends a write packet with the write id. The unit's
 * VALUES packets, gathered from the chunks the hardware module passes, become value updates of
 * the properties with those read ids.
 */
class DraleLixIODriverModule extends DriverModule {

    private static final String TAG = "DraleLixIODriverModule";

    /** Bytes received from each unit that don't make a whole packet yet */
    private final Map<DQUnit, ByteArrayOutputStream> pending = new HashMap<>();

    @Override
    public Integer getIdentifier() {
        return 1;
    }

    @Override
    public void onConnection(DQUnit unit) {
        // A fresh buffer replaces any bytes left from an earlier link, so they are never joined
        // with new data.
        synchronized (pending) {
            pending.put(unit, new ByteArrayOutputStream());
        }
        listener.onDQUnitConnected(this, unit);
    }

    @Override
    public void onDisconnection(DQUnit unit) {
        // Without its buffer, data arriving for the unit after the disconnection is discarded.
        synchronized (pending) {
            pending.remove(unit);
        }
        listener.onDQUnitDisonnected(this, unit);
    }

    @Override
    public void onDataReceivedFromUnit(DQUnit unit, byte[] data) {
        // Packets are cut out inside the lock and decoded after it, so the listener is called
        // without holding pending.
        List<byte[]> packets = new ArrayList<>();
        synchronized (pending) {
            ByteArrayOutputStream buffer = pending.get(unit);
            if (buffer == null) {
                return;
            }
            buffer.write(data, 0, data.length);
            byte[] bytes = buffer.toByteArray();
            int start = 0;
            // Each pass needs one whole block to learn the packet's size; e.g. with 40 bytes
            // buffered and a first block giving length 20, size is 32, bytes 0..31 become a packet
            // and the remaining 8 wait for more data.
            while (bytes.length - start >= DraleLixIOProtocolParser.BLOCK) {
                int size = DraleLixIOProtocolParser.staticGetPacketSize(
                        Arrays.copyOfRange(bytes, start, start + DraleLixIOProtocolParser.BLOCK), unit.crypter);
                // A block that doesn't decrypt to a usable length means the stream is out of step;
                // everything buffered is dropped rather than trying each later offset.
                if (size < 0) {
                    DQLog.w(TAG, "Dropping {} bytes from {}: no packet start", bytes.length - start, unit.serial);
                    start = bytes.length;
                } else if (bytes.length - start >= size) {
                    packets.add(Arrays.copyOfRange(bytes, start, start + size));
                    start += size;
                } else {
                    // The packet isn't complete yet: it stays buffered, from its first block,
                    // until the next chunk.
                    break;
                }
            }
            // Only the unconsumed tail is kept for the next call.
            buffer.reset();
            buffer.write(bytes, start, bytes.length - start);
        }
        for (byte[] packet : packets) {
            byte[] payload = DraleLixIOProtocolParser.staticGetByteFromPacket(packet, unit.crypter);
            // Packets that don't decode, or decode to another command, are only logged.
            if (payload != null && payload[0] == DraleLixIOProtocolParser.CMD_VALUES) {
                onValues(unit, payload);
            } else {
                DQLog.w(TAG, "Unexpected packet from {}: {}", unit.serial, StringUtils.bytesToHex(payload));
            }
        }
    }

    /**
     * @param payload VALUES command and body: [4][count] then [id hi][id lo][size][value...] each
     */
    private void onValues(DQUnit unit, byte[] payload) {
        // The object is looked up first, but the payload is parsed even when it is missing; the
        // values are only dropped at the end.
        DQObject object = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
        Map<DQProperty, List<DQData>> values = new HashMap<>();
        // The count byte is read unsigned; a payload holding only the command byte yields no
        // entries.
        int count = payload.length > 1 ? payload[1] & 0xFF : 0;
        int index = 2;
        // Each entry needs its 3-byte header inside the payload. E.g. payload 04 01 00 05 02 AA
        // BB: count 1, id 0x0005, size 2, value AA BB, and index ends at 7.
        for (int i = 0; i < count && index + 3 <= payload.length; i++) {
            short id = (short) (((payload[index] & 0xFF) << 8) | (payload[index + 1] & 0xFF));
            int size = payload[index + 2] & 0xFF;
            index += 3;
            // A value running past the payload's end stops parsing; entries already read are still
            // reported.
            if (index + size > payload.length) {
                break;
            }
            // Ids with no matching read configuration are skipped, though their value bytes are
            // still stepped over below.
            DraleLixProperty property = DraleLixProperty.getDraleLixPropertyForReadIdentifier(unit, id);
            if (property != null) {
                // Several values for one property in the same packet are kept in arrival order.
                if (!values.containsKey(property)) {
                    values.put(property, new ArrayList<DQData>());
                }
                values.get(property).add(new DQData(Arrays.copyOfRange(payload, index, index + size)));
            }
            index += size;
        }
        // Nothing is reported for an unregistered object or when no id matched.
        if (object != null && !values.isEmpty()) {
            listener.onDQPropertyValueUpdate(object, values);
        }
    }

    /**
     * All properties go in one packet, in the collection's iteration order; if any is not a
     * DraleLixProperty with a read configuration, the whole request fails and nothing is sent.
     */
    private boolean sendCommand(DQUnit unit, Collection<DQProperty> properties, byte command, boolean ack) {
        short[] ids = new short[properties.size()];
        int count = 0;
        for (DQProperty property : properties) {
            if (!(property instanceof DraleLixProperty) || ((DraleLixProperty) property).getReadPropConf() == null) {
                return false;
            }
            // The int identifier is cut to 16 bits, which the parser writes big-endian.
            ids[count++] = (short) ((DraleLixProperty) property).getReadPropConf().identifier;
        }
        byte[] packet = ByteUtils.getPrimitiveArray(
                DraleLixIOProtocolParser.staticGetCommandMessageForMultipleIDs(ids, command, unit.crypter, ack));
        // An empty packet (too long for the length byte, or encryption failed) counts as failure
        // without calling sendData.
        return packet.length > 0 && listener.sendData(unit, packet);
    }

    @Override
    public boolean readProperty(DQUnit unit, DQProperty property, boolean ack) {
        // A single property goes out as the same multi-id packet with a count of one.
        return sendCommand(unit, Collections.singletonList(property), DraleLixIOProtocolParser.CMD_READ, ack);
    }

    @Override
    public boolean readProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return sendCommand(unit, properties, DraleLixIOProtocolParser.CMD_READ, ack);
    }

    @Override
    public boolean subscribeToProperty(DQUnit unit, DQProperty property, boolean ack) {
        return sendCommand(unit, Collections.singletonList(property), DraleLixIOProtocolParser.CMD_SUBSCRIBE, ack);
    }

    @Override
    public boolean subscribeToProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return sendCommand(unit, properties, DraleLixIOProtocolParser.CMD_SUBSCRIBE, ack);
    }

    @Override
    public boolean unsubscribeFromProperty(DQUnit unit, DQProperty property, boolean ack) {
        return sendCommand(unit, Collections.singletonList(property), DraleLixIOProtocolParser.CMD_UNSUBSCRIBE, ack);
    }

    @Override
    public boolean unsubscribeFromProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return sendCommand(unit, properties, DraleLixIOProtocolParser.CMD_UNSUBSCRIBE, ack);
    }

    @Override
    public boolean writeToProperty(DQProperty property, DQData data, boolean ack) {
        DQUnit unit = property.getDralelixUnit();
        // Writes use the write configuration's id, not the read id that value updates carry.
        if (!(property instanceof DraleLixProperty) || ((DraleLixProperty) property).getWritePropConf() == null) {
            return false;
        }
        short id = (short) ((DraleLixProperty) property).getWritePropConf().identifier;
        // A value longer than 249 bytes makes the plain packet exceed 255 bytes, so pack returns
        // it empty and this returns false.
        byte[] packet = ByteUtils.getPrimitiveArray(
                DraleLixIOProtocolParser.staticGetWriteMessage(id, data.getRawValue(), unit.crypter, ack));
        return packet.length > 0 && listener.sendData(unit, packet);
    }
}
