package com.dralelix.dquidpmp2.btrouter.commandreply;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the data a reply carries after its result byte (packet without its type byte): in a
 * single frame the 4 bytes after the result, in a multi frame the clear data after the result.
 */
final class ReplyData
{
    private ReplyData()
    {
    }

    static byte[] of(byte[] packet)
    {
        if ((packet[0] & 0x80) == 0)
        {
            return Arrays.copyOfRange(packet, 4, 8);
        }
        byte[] clear = BTRouterParser.getClearDataFromMultipacket(packet);
        if (clear == null || clear.length < 1)
        {
            return new byte[0];
        }
        return Arrays.copyOfRange(clear, 1, clear.length);
    }

    /**
     * The UTF-8 text from offset up to the first NUL or the end; "" past the end.
     */
    static String string(byte[] data, int offset)
    {
        if (offset >= data.length)
        {
            return "";
        }
        int end = offset;
        while (end < data.length && data[end] != 0)
        {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }
}
