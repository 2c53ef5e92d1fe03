package com.dralelix.dquidpmp2.btrouter.event;

/**
 * Event 0000: the router's Bluetooth mode (0 normal, 1 configuration), sent after each
 * setBluetoothMode.
 */
public class BluetoothStatus extends BTRouterEvent
{
    BluetoothStatus(byte[] packet)
    {
        super(packet);
    }

    public int getMode()
    {
        return dataByte(0);
    }
}
