/*
 * Drives one BLE unit at a time. connect stores the unit and its device and registers a receiver
 * for the service's GATT broadcasts. It then either asks the bound BluetoothLEService to connect,
 * or binds the service first and lets the binding callback start the connection. After service
 * discovery the receiver turns on notifications of the input characteristic; incoming bytes go to
 * receivedData, and outgoing ones are written to the output characteristic. A GATT disconnection
 * runs the generic disconnect and reports onDisconnection.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Build;

import com.dralelix.sdk.utils.DQLog;

import java.util.UUID;

/**
 * Hardware module 1: DQIO units over Bluetooth LE, through BluetoothLEService. Bytes arrive as
 * notifications of PROTO_IN_CHAR and go out as writes of PROTO_OUT_CHAR; the authentication of
 * GenericDQHardwareModule runs first, and the unit counts as connected once it succeeds.
 */
class BluetoothLEHardwareModule extends GenericDQHardwareModule {

    private static final String TAG = "BluetoothLEHardwareModule";

    /**
     * Set by onServiceConnected and cleared when the service is lost; it stays null until binding
     * completes, so each use checks it or goes through getCharacteristic.
     */
    private BluetoothLEService service;
    /**
     * The device of the latest connect, read by onServiceConnected when binding finishes after
     * connect has already returned.
     */
    private BluetoothDevice device;
    private DQUnit unit;
    private boolean receiverRegistered = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothLEService.LocalBinder) binder).getService();
            // Reached when connect had to bind first; connect has already returned the bind
            // result, so a refused connection can only be reported through the listener.
            if (device != null && !service.connect(device)) {
                listener.onHardwareError(BluetoothLEHardwareModule.this, unit, new DQError("BLE connection not started"));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                BluetoothGattCharacteristic in = getCharacteristic(BluetoothLEService.PROTO_IN_CHAR);
                // getCharacteristic returns null while no service is bound or discovered, so this
                // check also keeps service from being dereferenced while it is null.
                if (in == null || !service.setCharacteristicNotification(in, true)) {
                    listener.onHardwareError(BluetoothLEHardwareModule.this, unit, new DQError("No DQ protocol service"));
                }
            } else if (BluetoothLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLEService.EXTRA_DATA);
                if (data != null) {
                    receivedData(data);
                }
            } else if (BluetoothLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                DQUnit lost = unit;
                // The generic disconnect is called so that this class's override, which would also
                // call service.disconnect on a link that is already down, is bypassed.
                BluetoothLEHardwareModule.super.disconnect(lost);
                listener.onDisconnection(BluetoothLEHardwareModule.this, lost);
            }
        }
    };

    @Override
    public Integer getIdentifier() {
        return 1;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return DQConnectivityType.Bluetooth_LE;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean connect(DQUnit unit) {
        // The generic checks run first; a false from them stops the connect before any Android
        // state is touched.
        if (!super.connect(unit)) {
            return false;
        }
        BluetoothDevice found = null;
        // Only the first BluetoothLEIdentifier counts; a unit with none cannot use this module.
        for (HardwareIdentifier identifier : unit.hardwareIdentifiers) {
            if (identifier instanceof BluetoothLEIdentifier) {
                found = (BluetoothDevice) identifier.getDeviceIdentifier();
                break;
            }
        }
        if (found == null) {
            return false;
        }
        try {
            Context ctx = SharedObjects.MAIN_INSTANCE.getAppCtx();
            // Stored before binding, because onServiceConnected and the receiver read these fields
            // later.
            this.unit = unit;
            this.device = found;
            // Registered once per module, so later connects reuse the same receiver.
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED);
                filter.addAction(BluetoothLEService.ACTION_DATA_AVAILABLE);
                filter.addAction(BluetoothLEService.ACTION_GATT_DISCONNECTED);
                // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) and keeps other apps from
                // delivering these actions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ctx.registerReceiver(gattReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else // only senders holding the app's signature permission reach it
                    ctx.registerReceiver(gattReceiver, filter,
                            ctx.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                receiverRegistered = true;
            }
            if (service != null) {
                return service.connect(found);
            }
            // True here means binding began, not that the unit is connected; the connection
            // follows in onServiceConnected.
            return ctx.bindService(new Intent(ctx, BluetoothLEService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (DQNullContextException e) {
            DQLog.e(TAG, "No application Context: can't connect to {}", unit.serial);
            return false;
        }
    }

    @Override
    public boolean disconnect(DQUnit unit) {
        // The generic state is cleared even when no service is bound; false then only says that no
        // BLE link was closed.
        super.disconnect(unit);
        if (service == null) {
            return false;
        }
        service.disconnect();
        return true;
    }

    @Override
    public boolean sendData(DQUnit unit, byte[] data) {
        // The unit argument is not used, because writes go to the single bound service. Before
        // service discovery the characteristic is null and the send returns false.
        BluetoothGattCharacteristic out = getCharacteristic(BluetoothLEService.PROTO_OUT_CHAR);
        return out != null && service.writeData(out, data);
    }

    @Override
    public void onAuthenticationSucceded(DQUnit connectedUnit) {
        // The connection is reported only after authentication succeeds, not when the GATT link
        // comes up.
        listener.onConnection(this, connectedUnit);
    }

    private BluetoothGattCharacteristic getCharacteristic(String uuid) {
        if (service == null || service.getSupportedGattServices() == null) {
            return null;
        }
        for (BluetoothGattService gattService : service.getSupportedGattServices()) {
            // Characteristics are looked up only under PROTO_SERVICE; the UUID strings are parsed
            // on each call.
            if (gattService.getUuid().equals(UUID.fromString(BluetoothLEService.PROTO_SERVICE))) {
                return gattService.getCharacteristic(UUID.fromString(uuid));
            }
        }
        return null;
    }
}
