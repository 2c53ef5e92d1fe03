package com.dralelix.dquidpmp2.btrouter.event;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base class of the events the BT-router sends unasked (packet without its type byte). An event
 * has no result byte: its data are the 5 bytes after the id in a single frame, the clear data in
 * a multi frame.
 */
public class BTRouterEvent
{
    private int mCommandId;
    byte[] mData;

    BTRouterEvent(byte[] packet)
    {
        mCommandId = BTRouterParser.getCommandIdForPacket(packet) & 0xFFFF;
        if ((packet[0] & 0x80) == 0)
        {
            mData = Arrays.copyOfRange(packet, 3, 8);
        }
        else
        {
            mData = BTRouterParser.getClearDataFromMultipacket(packet);
            if (mData == null)
            {
                mData = new byte[0];
            }
        }
    }

    /**
     * @return the event for the packet's id, or null when the packet is short or the id unknown
     */
    public static BTRouterEvent createEventFromPacket(byte[] packet)
    {
        if (packet == null || packet.length < 8) return null;

        switch (BTRouterParser.getCommandIdForPacket(packet) & 0xFFFF)
        {
            case 0x0000:
                return new BluetoothStatus(packet);
            case 0x7E00:
                return new InquiryEntry(packet);
            case 0x7E01:
                return new InquiryEnd(packet);
            case 0x7E02:
                return new DeviceConnected(packet);
            case 0x7E03:
                return new DeviceDisconnected(packet);
            case 0x7E04:
                return new DeviceAssociationEnd(packet);
        }
        return null;
    }

    public int getCommandId()
    {
        return mCommandId;
    }

    int dataByte(int index)
    {
        return index < mData.length ? mData[index] & 0xFF : -1;
    }

    String dataString(int offset)
    {
        if (offset >= mData.length)
        {
            return "";
        }
        int end = offset;
        while (end < mData.length && mData[end] != 0)
        {
            end++;
        }
        return new String(mData, offset, end - offset, StandardCharsets.UTF_8);
    }
}
