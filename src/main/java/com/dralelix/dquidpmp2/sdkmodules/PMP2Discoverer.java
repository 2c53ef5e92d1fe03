/*
 * Adapts the CoboDiscoverer Bluetooth scan to the SDK's Discoverer contract. Start and stop calls
 * are forwarded to the wrapped CoboDiscoverer, and its callbacks come back to this class. Each
 * found device gets a derived serial number, which is stored in the ConfigurationManager and then
 * reported to the SDK listener. Scan errors are passed on as a generic DQError.
 */
package com.dralelix.dquidpmp2.sdkmodules;

import android.bluetooth.BluetoothDevice;

import com.dralelix.cobolibrary.CoboDiscoverer;
import com.dralelix.cobolibrary.interfaces.CoboDiscovererListener;
import com.dralelix.dquidpmp2.core.ConfigurationManager;
import com.dralelix.dquidpmp2.core.SharedUtils;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.BluetoothClassicIdentifier;
import com.dralelix.sdk.core.DQConnectivityType;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.Discoverer;
import com.dralelix.sdk.core.DiscovererListener;

public class PMP2Discoverer extends Discoverer implements CoboDiscovererListener
{
    private static final String TAG = "PMPDiscoverer";

    private CoboDiscoverer mCoboDiscoverer;

    public PMP2Discoverer(DiscovererListener aListener)
    {
        super(aListener);

        // Passing this makes the discoverer the CoboDiscoverer's callback target, so
        // onDeviceDiscovered and onDiscoveryError are driven by it.
        mCoboDiscoverer = new CoboDiscoverer(SharedUtils.getInstance().getContext(), this);
    }

    @Override
    public void startDiscovering()
    {
        if(mCoboDiscoverer != null)
        {
            mCoboDiscoverer.startDiscovering();
        }
    }

    @Override
    public void stopDiscovering()
    {
        if(mCoboDiscoverer != null)
        {
            mCoboDiscoverer.stopDiscovering();
        }
    }

    @Override
    public DQConnectivityType getDQConnectivityType()
    {
        return DQConnectivityType.Bluetooth_2_1;
    }

    @Override
    public Integer getIdentifier()
    {
        // Returns 10, the same value PMP2HardwareModule.getIdentifier returns.
        return 10;
    }

    @Override
    public void onDeviceDiscovered(BluetoothDevice aBtDevice)
    {
        DQPMP2Log.debug(TAG, "New device discovered");

        // The serial is "3000" followed by the MAC address with its colons removed; for example,
        // AA:BB:CC:DD:EE:FF gives 3000AABBCCDDEEFF.
        String serialNumber = "3000" + aBtDevice.getAddress().replace(":", "");

        // The device name and derived serial are stored before the listener hears of the unit.
        ConfigurationManager.getInstance().saveConfiguration(aBtDevice.getName(), serialNumber);

        listener.onDQUnitDiscovered(serialNumber, new BluetoothClassicIdentifier(aBtDevice));
    }

    @Override
    public void onDiscoveryError(String aError)
    {
        DQPMP2Log.error(TAG, "onDiscoveryError");

        // The text from CoboDiscoverer is dropped; the listener always gets code Integer.MAX_VALUE
        // with a fixed message.
        listener.onDiscoveryError(new DQError(Integer.MAX_VALUE,"onDiscoveryError"));
    }
}
