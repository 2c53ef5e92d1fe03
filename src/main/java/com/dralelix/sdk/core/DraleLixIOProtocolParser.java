package com.dralelix.sdk.core;

import java.util.Arrays;
import java.util.Vector;

/**
 * Packets of the DQIO units (Bluetooth 2.1 / BLE), exchanged once AuthenticationV1 has set the
 * unit's crypter. A plain packet is
 * <pre>
 *   [length][command][body...]        length counts the whole plain packet (2..255)
 * </pre>
 * filled with zeros to whole 16-byte blocks and encrypted with the unit's crypter (AES/CBC, see
 * DraleLixBLECrypter), so a reader decrypts a packet's first block to learn how many blocks it has.
 * Bodies (ids are the properties' 16-bit read or write identifiers, big-endian):
 * <pre>
 *   READ 0, SUBSCRIBE 1, UNSUBSCRIBE 2 (to the unit): [ack][count][id]...
 *   WRITE 3 (to the unit):                            [ack][id][size][value...]
 *   VALUES 4 (from the unit):                         [count] then [id][size][value...] each
 * </pre>
 * ack is 1 when an acknowledgement is asked, 0 otherwise.
 */
class DraleLixIOProtocolParser {

    static final byte CMD_READ = 0;
    static final byte CMD_SUBSCRIBE = 1;
    static final byte CMD_UNSUBSCRIBE = 2;
    static final byte CMD_WRITE = 3;
    static final byte CMD_VALUES = 4;

    static final int BLOCK = 16;

    private DraleLixIOProtocolParser() {
    }

    static Vector<Byte> staticGetCommandMessageForMultipleIDs(short[] ids, byte command, Crypter crypter, boolean ack) {
        byte[] body = new byte[2 + ids.length * 2];
        body[0] = (byte) (ack ? 1 : 0);
        body[1] = (byte) ids.length;
        for (int i = 0; i < ids.length; i++) {
            body[2 + i * 2] = (byte) (ids[i] >> 8);
            body[3 + i * 2] = (byte) ids[i];
        }
        return pack(command, body, crypter);
    }

    static Vector<Byte> staticGetWriteMessage(short id, byte[] value, Crypter crypter, boolean ack) {
        byte[] body = new byte[4 + value.length];
        body[0] = (byte) (ack ? 1 : 0);
        body[1] = (byte) (id >> 8);
        body[2] = (byte) id;
        body[3] = (byte) value.length;
        System.arraycopy(value, 0, body, 4, value.length);
        return pack(CMD_WRITE, body, crypter);
    }

    /**
     * @return the packet (encrypted), empty if it is longer than a length byte can count
     */
    private static Vector<Byte> pack(byte command, byte[] body, Crypter crypter) {
        Vector<Byte> message = new Vector<>();
        int length = 2 + body.length;
        if (length > 255) {
            return message;
        }
        byte[] plain = new byte[(length + BLOCK - 1) / BLOCK * BLOCK];
        plain[0] = (byte) length;
        plain[1] = command;
        System.arraycopy(body, 0, plain, 2, body.length);
        byte[] packet = crypter.encrypt(plain);
        if (packet != null) {
            for (byte b : packet) {
                message.add(b);
            }
        }
        return message;
    }

    /**
     * @param firstBlock the first 16 bytes of a packet as received
     * @return the size of the whole packet as received, or -1 if the block is no packet start
     */
    static int staticGetPacketSize(byte[] firstBlock, Crypter crypter) {
        byte[] plain = crypter.decrypt(firstBlock);
        if (plain == null || plain.length < 2 || (plain[0] & 0xFF) < 2) {
            return -1;
        }
        return ((plain[0] & 0xFF) + BLOCK - 1) / BLOCK * BLOCK;
    }

    /**
     * @param packet a whole packet as received
     * @return command and body (length byte and fill dropped), or null if it is no valid packet
     */
    static byte[] staticGetByteFromPacket(byte[] packet, Crypter crypter) {
        byte[] plain = crypter.decrypt(packet);
        if (plain == null || plain.length < 2) {
            return null;
        }
        int length = plain[0] & 0xFF;
        if (length < 2 || length > plain.length || plain.length - length >= BLOCK) {
            return null;
        }
        return Arrays.copyOfRange(plain, 1, length);
    }
}
