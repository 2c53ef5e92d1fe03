package com.dralelix.dquidpmp2.btrouter.event;

/**
 * Event 7E04: an association has ended.
 */
public class DeviceAssociationEnd extends BTRouterEvent
{
    DeviceAssociationEnd(byte[] packet)
    {
        super(packet);
    }
}
