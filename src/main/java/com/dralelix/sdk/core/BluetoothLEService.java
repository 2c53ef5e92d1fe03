package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.dralelix.sdk.utils.DQLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 *
 * Provides all the methods and binders to facilitate connecting to the Bluetooth stack
 * and services
 *
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLEService extends Service {

    private static String TAG = BluetoothLEService.class.getSimpleName();

    // Bluetooth low energy adapter and Gatt class
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SERVICE_DISCOVERED = 3;

    public final static String ACTION_GATT_CONNECTED        = "com.dralelix.sdk.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED     = "com.dralelix.sdk.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE        = "com.dralelix.sdk.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA                   = "com.dralelix.sdk.EXTRA_DATA";
    public final static String AUTH_DATA                    = "com.dralelix.sdk.AUTH_DATA";
    /**
     * Shared by every instance of the service; holds one of the STATE_* values above and is
     * updated from the GATT callbacks as well as from connect().
     */
    public static Integer mConnectionState                  = STATE_DISCONNECTED;

    public static String PROTO_IN_CHAR                      = "85279D3F-55E7-4963-8F34-09C40F0D935A";
    public static String PROTO_OUT_CHAR = "85279D3F-55E7-4963-8F34-09C40F0D935B";
    public static String PROTO_SERVICE = "88FE7F19-B739-4029-909B-38A74465DD7B";

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); the remote device only
     * sends notifications after this descriptor is written.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();

    Thread sendDataThread;
    private Object lock = new Object();
    /**
     * Unbounded queue of pending writes, drained in FIFO order by the sender thread so only one
     * GATT write is outstanding at a time.
     */
    private LinkedBlockingQueue<QueueObject> bleQueue = new LinkedBlockingQueue<QueueObject>();

    private class QueueObject {
        BluetoothGattCharacteristic writeCharacteristic;
        byte[] dataToWrite;

        QueueObject(BluetoothGattCharacteristic writeCharacteristic, byte[] dataToWrite) {
            this.writeCharacteristic = writeCharacteristic;
            this.dataToWrite = dataToWrite;
        }

        BluetoothGattCharacteristic getWriteCharacteristic(){
            return writeCharacteristic;
        }

        byte[] getDataToWrite() {
            return dataToWrite;
        }
    }

    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    /**
     * Sender loop: takes one queued write, issues it, then blocks until onCharacteristicWrite
     * reports it. An interrupt from disconnect() or close() breaks out of take() or wait()
     * and ends the thread.
     */
    Runnable sendDataRunnable = new Runnable() {

        @Override
        public void run() {
            while(true) {
                try {
                    QueueObject queued = bleQueue.take();
                    BluetoothGattCharacteristic characteristic = queued.getWriteCharacteristic();
                    byte[] dataToWrite = queued.getDataToWrite();
                    // An entry with both fields null carries nothing to write and is dropped
                    // without waiting for a callback.
                    if (characteristic == null && dataToWrite == null) continue;

                    // Wait for onCharacteristicWrite before sending the next chunk
                    synchronized (lock) {
                        // The write is issued while holding the lock, so the callback's notify
                        // cannot run until wait() has released it and the wake-up is not lost. A
                        // write that does not start gets no callback, so it is not waited for.
                        if (writeCharacteristic(characteristic, dataToWrite)) lock.wait();
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns true only when the device supports BLE, a manager and adapter are available and
     * Bluetooth is switched on. The manager is cached; the adapter is fetched again on every call.
     */
    private boolean initializeBluetooth() {

        try {
            // The application context comes from the shared SDK instance; if it is not set,
            // DQNullContextException is caught below and false is returned.
            Context appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
            if (!appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                DQLog.e(TAG, "Bluetooth LE not supported.");
                return false;
            }

            // Initialize Bluetooth manager
            if(mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) appCtx.getSystemService(Context
                        .BLUETOOTH_SERVICE);

                if (mBluetoothManager == null) {
                    DQLog.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }
            }

            // Acquire Bluetooth adapter
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                DQLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }

            if(!mBluetoothAdapter.isEnabled()) {
                DQLog.e(TAG, "Bluetooth not enabled.");
                return false;
            }
        } catch (DQNullContextException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Connects to a bluetooth device
     *
     * @param device A reference to the BluetoothDevice to connect to
     * @return True if the connection process started, false otherwise
     */
    public boolean connect(final BluetoothDevice device) {
        // Initialization runs only while no adapter is held; after the first success, later calls
        // skip the feature and enabled checks.
        if (mBluetoothAdapter == null && !initializeBluetooth()) {
            return false;
        }

        if(device == null || device.getAddress() == null) {
            DQLog.w(TAG, "BluetoothAdapter not initialized or wrong devices.");
            return false;
        }

        // Create a send message thread, in place of any earlier one, so one thread drains the queue
        if (sendDataThread != null) sendDataThread.interrupt();
        sendDataThread = new Thread(sendDataRunnable, "DraleLix BLE Send Data");
        sendDataThread.start();

        // Previously connected device. Try to reconnect.
        if (mBluetoothDeviceAddress != null && device.getAddress().equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            DQLog.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                synchronized (mConnectionState) {
                    mConnectionState = STATE_CONNECTING;
                    return true;
                }
            } else {
                return false;
            }
        }

        // Get a new connection
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = device.getAddress();
        DQLog.d(TAG, "Trying to create a new connection.");

        synchronized (mConnectionState) {
            mConnectionState = STATE_CONNECTING;
        }
        return true;
    }

    /**
     * Disconnects an existing connection or cancels a pending connection. The disconnection result
     * is reported asynchronously through the BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)
     * callback.
     */
    public synchronized void disconnect() {
        // The GATT client is not closed here; onConnectionStateChange closes it once the
        // disconnection is reported.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DQLog.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if(sendDataThread != null) {
            sendDataThread.interrupt();
            sendDataThread = null;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public synchronized void close() {

        if (mBluetoothGatt == null)
            return;

        if(sendDataThread != null) {
            sendDataThread.interrupt();
            sendDataThread = null;
        }

        // Nulling the client makes the next connect() open a fresh connection instead of reusing
        // this one.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Request a read on a given BluetoothGattCharacteristic. The read result is reported
     * asynchronously through the BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)
     * callback.
     *
     * @param characteristic The characteristic to read from
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DQLog.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes the characteristic with the data passed asynchronously
     *
     * @param characteristic Reference to the characteristic object
     * @param data Data to be written to the characteristic
     *
     * @return true if the write initiated successfully, false otherwise and the result is
     * reported asynchronously through the BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)
     * callback.
     */

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                              byte[] data) {
        // A null payload or a missing GATT client returns false before anything is written.
        if (data == null || mBluetoothGatt == null)
            return false;

        characteristic.setValue(data);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DQLog.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        // This only enables local delivery of notifications; the descriptor write below is what
        // asks the remote device to send them.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        // Returns false when the characteristic has no configuration descriptor, even though local
        // notification delivery was already changed above.
        if (descriptor == null)
            return false;

        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE:BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);

        // True means the descriptor write was requested; the remote device's answer arrives
        // asynchronously.
        return true;
    }

    /**
     * Returns a list of GATT services offered by the remote device. This should be called once
     * the Services discovered callback is received.
     *
     * @return A <code>List</code> of supported services or null if service discovery was unsuccessful
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before any connection and after close().
        if(mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;

                synchronized (mConnectionState) {
                    mConnectionState = STATE_CONNECTED;
                }

                broadcastUpdate(intentAction);
                DQLog.i(TAG, "Connected to GATT server.");

                // Attempts to discover services after successful connection.
                boolean discoverInitiated = mBluetoothGatt.discoverServices();
                DQLog.i(TAG, "Attempting to start service discovery: {}", discoverInitiated);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (mConnectionState) {
                    mConnectionState = STATE_DISCONNECTED;
                }
                intentAction = ACTION_GATT_DISCONNECTED;
                // Closing here releases the client on every disconnect. Clearing the address keeps
                // the next connect() off the reuse path.
                close();
                mBluetoothDeviceAddress = null;
                DQLog.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure the state stays STATE_CONNECTED and no broadcast is sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (mConnectionState) {
                    mConnectionState = STATE_SERVICE_DISCOVERED;
                }
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                DQLog.w(TAG, "onServicesDiscovered received: {}", status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            // A write that ends with an error status also releases the sender thread for the next
            // queued entry.
            synchronized(lock) {
                lock.notify();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            DQLog.d(TAG, "onCharacteristicChanged");
            // Notifications take the same broadcast path as read results.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Only values of PROTO_IN_CHAR are broadcast; other characteristics are ignored. The
     * comparison ignores case because UUID.toString() produces lower case while the constant is
     * upper case.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        Intent intent = null;

        if (characteristic.getUuid().toString().equalsIgnoreCase(PROTO_IN_CHAR)) {
            final byte[] data = characteristic.getValue();
            intent = new Intent(BluetoothLEService.ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, data);
            // Device data stays inside the app
            intent.setPackage(getPackageName());
        }
        if (intent != null) {
            sendBroadcast(intent);
        }
    }


    /**
     * Queues data to be written to a bluetooth characteristic.
     *
     */
    public boolean writeData(BluetoothGattCharacteristic characteristic, byte[] dataToWrite) {
        // The data is not written here; the sender thread writes entries one at a time, in queue
        // order. The queue has no capacity bound, so offer() does not fail for lack of space.
        return bleQueue.offer(new QueueObject(characteristic, dataToWrite));
    }
}
