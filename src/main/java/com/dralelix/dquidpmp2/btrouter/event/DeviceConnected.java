package com.dralelix.dquidpmp2.btrouter.event;

/**
 * Event 7E02: the associated device of a table row has connected.
 */
public class DeviceConnected extends BTRouterEvent
{
    DeviceConnected(byte[] packet)
    {
        super(packet);
    }

    public int getTableRow()
    {
        return dataByte(0);
    }
}
