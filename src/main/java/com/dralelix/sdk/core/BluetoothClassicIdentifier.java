/*
 * Wraps an Android BluetoothDevice as a unit's Bluetooth Classic identifier; getDeviceIdentifier
 * returns that same device.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

public class BluetoothClassicIdentifier extends HardwareIdentifier {

    private final BluetoothDevice device;

    public BluetoothClassicIdentifier(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public Object getDeviceIdentifier() {
        return device;
    }
}
