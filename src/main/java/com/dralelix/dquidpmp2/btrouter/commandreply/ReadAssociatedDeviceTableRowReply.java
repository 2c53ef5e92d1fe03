package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * Reply to readAssociatedDevicesTableRow (FE04): the row's number, its auto-connection,
 * connection type, volume and source bytes, then the device's NUL-terminated name.
 */
public class ReadAssociatedDeviceTableRowReply extends BTRouterCommandReply
{
    private static final int NAME_OFFSET = 5;

    private int mTableRow;
    private String mFriendlyName;

    ReadAssociatedDeviceTableRowReply(byte[] data)
    {
        super(data);
        byte[] payload = ReplyData.of(data);
        mTableRow = payload.length > 0 ? payload[0] & 0xFF : -1;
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
}
