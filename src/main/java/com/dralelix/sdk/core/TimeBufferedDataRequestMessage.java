package com.dralelix.sdk.core;

/**
 * Values buffered by the unit over time. Its layout is not defined for this SDK: the protocol
 * manager only reports its arrival.
 */
class TimeBufferedDataRequestMessage extends DQV2Message {

    TimeBufferedDataRequestMessage(byte[] packet) {
        super(packet);
    }

    @Override
    byte[] getRawPayload() {
        return DQV2ProtocolParser.getPayloadForPacket(packet);
    }
}
