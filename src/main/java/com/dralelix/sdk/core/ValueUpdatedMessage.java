/*
 * The constructor decodes a value push once into values keyed by read identifier, while
 * getRawPayload extracts the payload from the packet again on each call.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

/**
 * Values pushed by the unit (mid 0x30). Payload: count, then count times
 * (read identifier, value length, value bytes).
 */
class ValueUpdatedMessage extends DQV2Message {

    static final int MID = 0x30;
    private static final String TAG = "ValueUpdatedMessage";

    /** Values by read identifier, in payload order */
    final SparseArray<byte[]> values = new SparseArray<>();

    ValueUpdatedMessage(byte[] packet) {
        super(packet);
        byte[] payload = DQV2ProtocolParser.getPayloadForPacket(packet);
        // An empty payload leaves values empty.
        if (payload.length == 0) {
            return;
        }
        int count = payload[0] & 0xFF;
        int index = 1;
        for (int i = 0; i < count; i++) {
            // Each entry needs at least its identifier byte and its length byte; a truncated entry
            // stops decoding, and the values read so far are kept.
            if (index + 2 > payload.length) {
                DQLog.w(2, TAG, "Value update ends after {} of {} values", i, count);
                break;
            }
            int identifier = payload[index++] & 0xFF;
            int length = payload[index++] & 0xFF;
            // Example: payload 02 05 01 AA 07 02 BB CC gives identifier 5 → AA and 7 → BB CC; if
            // the last length were 03, the second value would overrun and only 5 would be kept.
            if (index + length > payload.length) {
                DQLog.w(2, TAG, "Value {} of length {} overruns the payload", identifier, length);
                break;
            }
            byte[] value = new byte[length];
            System.arraycopy(payload, index, value, 0, length);
            index += length;
            // A repeated identifier replaces the earlier value.
            values.put(identifier, value);
        }
    }

    @Override
    byte[] getRawPayload() {
        return DQV2ProtocolParser.getPayloadForPacket(packet);
    }
}
