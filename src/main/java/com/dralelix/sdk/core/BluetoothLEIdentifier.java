/*
 * Wraps a BLE unit's BluetoothDevice; BluetoothLEHardwareModule.connect casts the first such
 * identifier back to BluetoothDevice.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

public class BluetoothLEIdentifier extends HardwareIdentifier {

    private final BluetoothDevice device;

    public BluetoothLEIdentifier(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public Object getDeviceIdentifier() {
        return device;
    }
}
