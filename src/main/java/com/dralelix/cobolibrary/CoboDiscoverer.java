package com.dralelix.cobolibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dralelix.cobolibrary.interfaces.CoboDiscovererListener;

import java.util.Set;

/**
 * This CoboDiscoverer is used to discover paired Cobo. Bluetooth classic must
 * be turned on. Only devices that are already paired are reported.
 */
public class CoboDiscoverer {

    private static final String TAG = "CoboDiscoverer";

    private static final String DEVICE_NAME = "BT-ROUTER";

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private CoboDiscovererListener mListener;

    /**
     * Set the context and the discovery listener
     *
     * @param listener
     *            classic discovery listener
     */
    public CoboDiscoverer(Context context, CoboDiscovererListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Start Discover. Reports the paired Cobo devices to the listener.
     */
    public void startDiscovering() {
        if (null == mBluetoothManager) {
            if (!initializeBluetooth()) {
                return;
            }
        }
        _startDiscovering();
    }

    /**
     * Stop Discover. Only initializes Bluetooth if needed and logs the request.
     */
    public void stopDiscovering() {
        if (null == mBluetoothManager) {
            if (!initializeBluetooth()) {
                return;
            }
        }
        Log.d(TAG, "Cobo Discoverer - stopDiscovery");
    }

    /**
     * Checks Bluetooth Classic is supported and enabled on the device.
     *
     * @return True if the Bluetooth Classic can be supported.
     */
    private boolean initializeBluetooth() {
        if (null == mContext)
            return false;
        // Check device has Bluetooth Classic
        if (!mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH)) {
            Log.e(TAG, "Bluetooth Classic not supported.");
            mListener.onDiscoveryError("Bluetooth Classic not supported.");
            return false;
        }

        // Get a reference to the BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                mListener.onDiscoveryError("Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // Returns a Bluetooth Classic.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            mListener.onDiscoveryError("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // At this point we know we have a Bluetooth Classic.
        // Check the Bluetooth adapter is enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "Bluetooth not enabled.");
            mListener.onDiscoveryError("Bluetooth Classic");
            return false;
        }
        return true;
    }

    /**
     * check the default adapter and look for paired devices
     */
    private void _startDiscovering(){

        Log.d(TAG, "_startDiscovering");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Log.d(TAG, "Bluetooth not supported");
            mListener.onDiscoveryError("Bluetooth Classic not supported.");
            return;
        } else if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth not active");
            mListener.onDiscoveryError("Bluetooth Classic not active.");
            return;
        }else {
            DiscoverPaired();
        }
    }

    private void DiscoverPaired(){
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            Log.d(TAG, "Device paired " + pairedDevices.size());

            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null){
                    Log.d(TAG, "Device name " + device.getName());
                    if(device.getName().equals(DEVICE_NAME)) {
                        mListener.onDeviceDiscovered(device);
                    }
                }
            }
        }
    }
}
