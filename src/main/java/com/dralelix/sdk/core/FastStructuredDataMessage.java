package com.dralelix.sdk.core;

/**
 * Data of a fast-structured subscription, sent by the unit with the request's mid (0x28). The
 * payload holds one or more replies of FastStructuredReqMessage.getReplyPacketLength() bytes
 * each: a sequence byte, then the value of each requested entry in request order, each value
 * big-endian in its FastReplyStructure.length bytes. DQV2ProtocolManager decodes it against the
 * request in force.
 */
class FastStructuredDataMessage extends DQV2Message {

    final byte[] payload;

    FastStructuredDataMessage(byte[] packet) {
        super(packet);
        payload = DQV2ProtocolParser.getPayloadForPacket(packet);
    }

    @Override
    byte[] getRawPayload() {
        return payload;
    }
}
