package com.dralelix.sdk.core;

/**
 * Framing of the DraleLix protocol version 2:
 *
 *   0x44 0x51 midHi midLo len payload[len] checksum
 *
 * "DQ" magic, a 16-bit big-endian message id (all ids in use are below 256, so midHi is 0), the
 * payload length, the payload and the low byte of the sum of every byte before the checksum.
 * A length of 128 or more takes two bytes: 0x80 | (len >> 8), len & 0xFF.
 * Multi-byte fields inside payloads are big-endian.
 */
class DQV2ProtocolParser {

    static final byte MAGIC_0 = 0x44;
    static final byte MAGIC_1 = 0x51;
    static final int MAX_PAYLOAD_LEN = 0x7FFF;

    private DQV2ProtocolParser() {
    }

    /**
     * @return the frame carrying the message's payload, or null if it has none
     */
    static byte[] getPacketForMessage(DQV2Message message) {
        byte[] payload = message.getRawPayload();
        if (payload == null || payload.length > MAX_PAYLOAD_LEN) {
            return null;
        }
        int lenBytes = payload.length < 0x80 ? 1 : 2;
        byte[] packet = new byte[4 + lenBytes + payload.length + 1];
        packet[0] = MAGIC_0;
        packet[1] = MAGIC_1;
        packet[2] = (byte) (message.mid >> 8);
        packet[3] = (byte) message.mid;
        if (lenBytes == 1) {
            packet[4] = (byte) payload.length;
        } else {
            packet[4] = (byte) (0x80 | (payload.length >> 8));
            packet[5] = (byte) payload.length;
        }
        System.arraycopy(payload, 0, packet, 4 + lenBytes, payload.length);
        packet[packet.length - 1] = checksum(packet, packet.length - 1);
        return packet;
    }

    /**
     * @return the low byte of the sum of the first count bytes
     */
    static byte checksum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }

    static int getMidForPacket(byte[] packet) {
        if (packet == null || packet.length < 4) {
            return -1;
        }
        return ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
    }

    /**
     * @return the payload of a whole frame (an empty array for a frame too short for its length)
     */
    static byte[] getPayloadForPacket(byte[] packet) {
        if (packet == null || packet.length < 6) {
            return new byte[0];
        }
        int header = headerLength(packet[4]);
        int len = payloadLength(packet[4], packet.length > 5 ? packet[5] : 0);
        if (packet.length < header + len) {
            return new byte[0];
        }
        byte[] payload = new byte[len];
        System.arraycopy(packet, header, payload, 0, len);
        return payload;
    }

    private static int headerLength(byte lenByte) {
        return (lenByte & 0x80) == 0 ? 5 : 6;
    }

    private static int payloadLength(byte lenByte, byte nextByte) {
        return (lenByte & 0x80) == 0 ? lenByte & 0xFF : ((lenByte & 0x7F) << 8) | (nextByte & 0xFF);
    }

    /**
     * Takes the next whole frame from the received bytes. Bytes before a "DQ" magic and frames
     * whose checksum is wrong are dropped; an incomplete frame stays in the buffer until the rest
     * arrives.
     *
     * @return the frame, or null when no whole frame is buffered
     */
    static byte[] nextPacket(GNOCCA buffer) {
        while (!buffer.isEmpty()) {
            int count = buffer.bytesCount();
            // resynchronise on the magic
            if (buffer.getByte(0) != MAGIC_0 || (count > 1 && buffer.getByte(1) != MAGIC_1)) {
                buffer.take();
                continue;
            }
            if (count < 6) {
                return null;
            }
            byte lenByte = buffer.getByte(4);
            int header = headerLength(lenByte);
            int frameLength = header + payloadLength(lenByte, buffer.getByte(5)) + 1;
            if (count < frameLength) {
                return null;
            }
            if (checksumOf(buffer, frameLength - 1) != buffer.getByte(frameLength - 1)) {
                // not a frame: drop the magic's first byte and look for the next one
                buffer.take();
                continue;
            }
            return buffer.take(frameLength);
        }
        return null;
    }

    private static byte checksumOf(GNOCCA buffer, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += buffer.getByte(i) & 0xFF;
        }
        return (byte) sum;
    }
}
