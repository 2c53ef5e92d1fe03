/*
 * Formats bytes as uppercase hex, two characters per byte, so {0x0A, 0xFF} becomes "0AFF"; a null
 * array gives "null".
 */
package com.dralelix.sdk.utils;

public class StringUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes sign extension: 0xFF >> 4 is -1, and & 0x0F gives 15, which is 'F'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}
