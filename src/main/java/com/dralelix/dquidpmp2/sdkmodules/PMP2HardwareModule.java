/*
 * Bridges the SDK's HardwareModule contract to a CoboHardwareModule that carries one Bluetooth
 * Classic link. connect takes the BluetoothDevice from the unit's identifiers and records the unit
 * as connecting. The Cobo callbacks then promote that unit to connected, clear it on
 * disconnection, and tag received data and errors with the current unit before handing them to the
 * SDK listener. The expected order is connect, then the connection callback, then data callbacks,
 * then disconnection.
 */
package com.dralelix.dquidpmp2.sdkmodules;

import android.bluetooth.BluetoothDevice;

import com.dralelix.cobolibrary.CoboHardwareModule;
import com.dralelix.cobolibrary.interfaces.CoboHardwareModuleListener;
import com.dralelix.dquidpmp2.core.SharedUtils;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.BluetoothClassicIdentifier;
import com.dralelix.sdk.core.DQConnectivityType;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQUnit;
import com.dralelix.sdk.core.HardwareIdentifier;
import com.dralelix.sdk.core.HardwareModule;

public class PMP2HardwareModule extends HardwareModule implements CoboHardwareModuleListener
{
    private static final String TAG = "PMP2HardwareModule";

    /**
     * Set by the connection callback and read when data, errors and disconnection are reported.
     */
    private DQUnit mConnectedUnit;
    /**
     * Holds the unit between connect and the connection callback, so the callback knows which unit
     * it refers to.
     */
    private DQUnit mConnectingUnit;

    private CoboHardwareModule mCoboHwModule;

    public PMP2HardwareModule() {
        mCoboHwModule = new CoboHardwareModule(SharedUtils.getInstance().getContext(), this);
    }

    @Override
    public boolean connect(DQUnit aUnit)
    {
        DQPMP2Log.debug(TAG, "connect");

        BluetoothDevice btDevice = null;

        // Only the first BluetoothClassicIdentifier whose device identifier is a BluetoothDevice
        // is used; other identifier kinds are skipped.
        for(HardwareIdentifier identifier:aUnit.getHardwareIdentifiers())
        {
            if(identifier instanceof BluetoothClassicIdentifier)
            {
                if(identifier.getDeviceIdentifier() instanceof BluetoothDevice)
                {
                    btDevice = (BluetoothDevice) identifier.getDeviceIdentifier();
                    break;
                }
            }
        }

        // With no usable device, connect returns false and leaves both unit fields unchanged.
        if(btDevice == null)
            return false;

        mConnectingUnit = aUnit;

        return mCoboHwModule.connectToDevice(btDevice, aUnit);
    }

    @Override
    public boolean disconnect(DQUnit aUnit)
    {
        // The unit argument is ignored; whatever link the Cobo module holds is closed.
        return mCoboHwModule.disconnect(false);
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public boolean sendData(DQUnit aUnit, byte[] aData)
    {
        boolean success = false;
        if(mCoboHwModule != null)
        {
            success = mCoboHwModule.sendData(aData);
        }
        return success;
    }

    @Override
    public DQConnectivityType getDQConnectivityType()
    {
        return DQConnectivityType.Bluetooth_2_1;
    }

    @Override
    public Integer getIdentifier()
    {
        return 10;
    }

    @Override
    public void onCoboHardwareModuleConnection()
    {
        // Promotes the pending unit, so later data and error callbacks are attributed to it.
        mConnectedUnit = mConnectingUnit;
        mConnectingUnit = null;

        listener.onConnection(this, mConnectedUnit);
    }

    @Override
    public void onCoboHardwareModuleDisconnection()
    {
        // Falls back to the connecting unit, so a link that drops before the connection callback
        // still reports which unit it was.
        DQUnit unit = mConnectedUnit != null ? mConnectedUnit : mConnectingUnit;
        mConnectedUnit = null;
        listener.onDisconnection(this, unit);
    }

    @Override
    public void onCoboHardwareModuleReceiveData(byte[] aData)
    {
        // Data is attributed to the unit set by the last connection callback.
        listener.onDataReceived(this, mConnectedUnit, aData);
    }

    @Override
    public void onCoboHardwareModuleError(java.lang.Error coreError)
    {
       // Errors go to the connected unit if one exists, otherwise to the unit still being
       // connected.
       listener.onHardwareError(this, mConnectedUnit != null ? mConnectedUnit : mConnectingUnit, new DQError(coreError.getMessage()));
    }
}
