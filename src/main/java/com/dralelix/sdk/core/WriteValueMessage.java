package com.dralelix.sdk.core;

/**
 * Writes a value to a property of the unit (mid 0x27). Payload: 1, write identifier, value
 * length, value bytes.
 */
class WriteValueMessage extends DQV2Message {

    static final int MID = 0x27;

    private final byte[] payload;

    WriteValueMessage(int writeIdentifier, byte[] value) {
        this.mid = MID;
        payload = new byte[3 + value.length];
        payload[0] = 1;
        payload[1] = (byte) writeIdentifier;
        payload[2] = (byte) value.length;
        System.arraycopy(value, 0, payload, 3, value.length);
    }

    @Override
    byte[] getRawPayload() {
        return payload;
    }
}
