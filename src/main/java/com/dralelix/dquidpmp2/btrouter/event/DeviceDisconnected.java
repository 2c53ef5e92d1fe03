package com.dralelix.dquidpmp2.btrouter.event;

/**
 * Event 7E03: the device of a table row has disconnected.
 */
public class DeviceDisconnected extends BTRouterEvent
{
    DeviceDisconnected(byte[] packet)
    {
        super(packet);
    }

    public int getTableRow()
    {
        return dataByte(0);
    }
}
