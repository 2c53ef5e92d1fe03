package com.dralelix.dquidpmp2.btrouter.event;

/**
 * Event 7E00: one device found by an inquiry: its entry number, its 6-byte Bluetooth address,
 * then its NUL-terminated name.
 */
public class InquiryEntry extends BTRouterEvent
{
    private static final int NAME_OFFSET = 7;

    InquiryEntry(byte[] packet)
    {
        super(packet);
    }

    public int getEntryNumber()
    {
        return dataByte(0);
    }

    public String getFriendlyName()
    {
        return dataString(NAME_OFFSET);
    }
}
