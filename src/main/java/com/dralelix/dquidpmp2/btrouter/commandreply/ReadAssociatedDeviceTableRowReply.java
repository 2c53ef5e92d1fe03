/*
 * Splits the payload that ReplyData.of leaves after the result byte: byte 0 is the row, bytes 1 to
 * 4 are the four settings, and the name starts at byte 5. A single-frame reply leaves only 4
 * payload bytes, so there the source stays 0 and the name is empty.
 */
package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * Reply to readAssociatedDevicesTableRow (FE04): the row's number, its auto-connection,
 * connection type, volume and source bytes, then the device's NUL-terminated name.
 */
public class ReadAssociatedDeviceTableRowReply extends BTRouterCommandReply
{
    private static final int NAME_OFFSET = 5;

    private int mTableRow;
    private int[] mSettings = new int[4];
    private String mFriendlyName;

    ReadAssociatedDeviceTableRowReply(byte[] data)
    {
        super(data);
        byte[] payload = ReplyData.of(data);
        // -1 when the payload is empty.
        mTableRow = payload.length > 0 ? payload[0] & 0xFF : -1;
        // Bounded by the payload, so settings the reply lacks stay 0.
        for (int i = 0; i < mSettings.length && i + 1 < payload.length; i++)
        {
            mSettings[i] = payload[i + 1] & 0xFF;
        }
        mFriendlyName = ReplyData.string(payload, NAME_OFFSET);
    }

    public int getTableRow()
    {
        return mTableRow;
    }

    public String getFriendlyName()
    {
        return mFriendlyName;
    }

    public int getAutoConnection()
    {
        return mSettings[0];
    }

    public int getConnectionType()
    {
        return mSettings[1];
    }

    public int getVolume()
    {
        return mSettings[2];
    }

    public int getSource()
    {
        return mSettings[3];
    }
}
