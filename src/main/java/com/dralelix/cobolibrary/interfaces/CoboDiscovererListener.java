package com.dralelix.cobolibrary.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Told of each paired Cobo device found and of the reasons a search could not run.
 */
public interface CoboDiscovererListener {

    void onDeviceDiscovered(BluetoothDevice device);

    void onDiscoveryError(String error);
}
