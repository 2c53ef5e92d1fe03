package com.dralelix.sdk.core;

import java.util.Vector;

/**
 * Packets of the DQIO units (Bluetooth 2.1 / BLE). A command packet is
 * command, flags (1 when an acknowledgement is asked), count, then each 16-bit id big-endian,
 * encrypted with the unit's crypter; a received packet is decrypted with it.
 */
class DraleLixIOProtocolParser {

    static final byte CMD_READ = 0;
    static final byte CMD_SUBSCRIBE = 1;
    static final byte CMD_UNSUBSCRIBE = 2;

    private DraleLixIOProtocolParser() {
    }

    static Vector<Byte> staticGetCommandMessageForMultipleIDs(short[] ids, byte command, Crypter crypter, boolean ack) {
        byte[] plain = new byte[3 + ids.length * 2];
        plain[0] = command;
        plain[1] = (byte) (ack ? 1 : 0);
        plain[2] = (byte) ids.length;
        for (int i = 0; i < ids.length; i++) {
            plain[3 + i * 2] = (byte) (ids[i] >> 8);
            plain[4 + i * 2] = (byte) ids[i];
        }
        byte[] packet = crypter.encrypt(plain);
        Vector<Byte> message = new Vector<>();
        if (packet != null) {
            for (byte b : packet) {
                message.add(b);
            }
        }
        return message;
    }

    static byte[] staticGetByteFromPacket(byte[] packet, Crypter crypter) {
        return crypter.decrypt(packet);
    }
}
