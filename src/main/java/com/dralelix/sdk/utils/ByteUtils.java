package com.dralelix.sdk.utils;

import java.util.Vector;

public class ByteUtils {

    private ByteUtils() {
    }

    public static byte[] getPrimitiveArray(Vector<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes.get(i);
        }
        return result;
    }

    /**
     * Returns src grown (or cut) to size bytes. The added bytes hold fill; they go at the start
     * when padAtStart is true, at the end otherwise.
     */
    public static byte[] fillToSize(byte[] src, int size, byte fill, boolean padAtStart) {
        byte[] result = new byte[size];
        java.util.Arrays.fill(result, fill);
        int count = Math.min(src.length, size);
        int offset = padAtStart ? size - count : 0;
        System.arraycopy(src, 0, result, offset, count);
        return result;
    }
}
