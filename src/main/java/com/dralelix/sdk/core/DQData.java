package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.StringUtils;

/**
 * One value of a property, as the bytes the unit sent or is to be sent.
 * Numeric readings take the bytes as an unsigned big-endian integer (the order of every multi-byte
 * field of the DQV2 protocol), e.g. 0x01 0x2C reads 300.
 */
public class DQData {

    private final byte[] rawValue;

    public DQData(byte[] rawValue) {
        this.rawValue = rawValue != null ? rawValue : new byte[0];
    }

    public byte[] getRawValue() {
        return rawValue;
    }

    /**
     * @return the bytes as an unsigned big-endian integer (0 for no bytes)
     */
    public double getDoubleValue() {
        // up to 8 bytes fit a long; only the last 8 count for longer values
        long value = 0;
        int from = Math.max(0, rawValue.length - 8);
        for (int i = from; i < rawValue.length; i++) {
            value = (value << 8) | (rawValue[i] & 0xFF);
        }
        if (value < 0) {
            // 8 bytes with the top bit set: read unsigned
            return (value >>> 1) * 2.0 + (value & 1);
        }
        return value;
    }

    /**
     * @return true when any byte is not zero
     */
    public boolean getBoolValue() {
        for (byte b : rawValue) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    public String getStringValue() {
        return StringUtils.bytesToHex(rawValue);
    }

    @Override
    public String toString() {
        return getStringValue();
    }
}
