package com.dralelix.sdk.core;

/**
 * A message of the DraleLix protocol version 2. On the wire (DQV2ProtocolParser) it is framed as
 * 0x44 0x51 midHi midLo len payload... checksum.
 */
abstract class DQV2Message {

    /** Message id */
    int mid;
    /** The whole frame, for messages built from a received packet */
    byte[] packet;

    DQV2Message() {
    }

    DQV2Message(byte[] packet) {
        this.packet = packet;
        this.mid = DQV2ProtocolParser.getMidForPacket(packet);
    }

    /**
     * @return the payload to frame and send
     */
    abstract byte[] getRawPayload();
}
