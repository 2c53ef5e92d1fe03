package com.dralelix.cobolibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.dralelix.sdk.core.DQUnit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Holds the RFCOMM (SPP) socket to a Cobo device. It connects on authenticateWithDevice, then
 * broadcasts ACTION_CLASSIC_AUTHORIZED (or CONNECTION_FAILED), one ACTION_DATA_AVAILABLE per read
 * with the bytes in EXTRA_DATA, and ACTION_CLASSIC_DISCONNECTED when the device drops the link.
 * Frames handed to sendNotification are written in order on the service's writer thread.
 */
public class CoboBtClassicService extends Service {

    private final static String TAG = "CoboBtClassicService";

    public final static String ACTION_CLASSIC_AUTHORIZED = "com.dralelix.cobolibrary.ACTION_CLASSIC_AUTHORIZED";
    public final static String ACTION_CONNECTION_FAILED = "com.dralelix.cobolibrary.CONNECTION_FAILED";
    public final static String ACTION_CLASSIC_DISCONNECTED = "com.dralelix.cobolibrary.ACTION_CLASSIC_DISCONNECTED";
    public final static String ACTION_DATA_AVAILABLE = "com.dralelix.cobolibrary.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.dralelix.cobolibrary.EXTRA_DATA";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final IBinder mBinder = new LocalBinder();

    private HandlerThread mWriterThread;
    private Handler mWriterHandler;

    private volatile BluetoothSocket mSocket;
    private volatile OutputStream mOutputStream;

    public class LocalBinder extends Binder {
        public CoboBtClassicService getService() {
            return CoboBtClassicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Connects to the device on a new thread; the result comes as a broadcast. The unit's crypter
     * is not touched: the Cobo link carries DQ frames in clear.
     */
    public void authenticateWithDevice(final BluetoothDevice device, DQUnit unit) {
        disconnect();
        if (device == null) {
            broadcast(ACTION_CONNECTION_FAILED);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(device);
            }
        }, "com.dralelix.cobolibrary.CoboBtClassicService.connect").start();
    }

    private void connect(BluetoothDevice device) {
        BluetoothSocket socket;
        InputStream in;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            in = socket.getInputStream();
            mOutputStream = socket.getOutputStream();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "connect failed: " + e.getMessage());
            broadcast(ACTION_CONNECTION_FAILED);
            return;
        }
        mSocket = socket;
        mWriterThread = new HandlerThread("com.dralelix.cobolibrary.CoboBtClassicService.writer");
        mWriterThread.start();
        mWriterHandler = new Handler(mWriterThread.getLooper());
        broadcast(ACTION_CLASSIC_AUTHORIZED);
        read(socket, in);
    }

    /**
     * Runs on the connect thread until the link ends. The drop is reported only when the socket
     * is still the current one, i.e. not closed by disconnect().
     */
    private void read(BluetoothSocket socket, InputStream in) {
        byte[] buffer = new byte[1024];
        while (mSocket == socket) {
            int count;
            try {
                count = in.read(buffer);
            } catch (IOException e) {
                count = -1;
            }
            if (count < 0) {
                break;
            }
            if (count > 0 && mSocket == socket) {
                Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra(EXTRA_DATA, Arrays.copyOf(buffer, count));
                sendToApp(intent);
            }
        }
        if (mSocket == socket) {
            closeSocket();
            broadcast(ACTION_CLASSIC_DISCONNECTED);
        }
    }

    /**
     * Closes the link without broadcasting: the caller reports its own disconnection.
     */
    public void disconnect() {
        closeSocket();
    }

    private synchronized void closeSocket() {
        BluetoothSocket socket = mSocket;
        mSocket = null;
        mOutputStream = null;
        if (mWriterThread != null) {
            mWriterThread.quitSafely();
            mWriterThread = null;
            mWriterHandler = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e.getMessage());
            }
        }
    }

    /**
     * Queues one Cobo frame (frame index of count) for the socket.
     *
     * @return false when no link is up
     */
    public boolean sendNotification(final byte[] frame, final int index, final int count) {
        final OutputStream out = mOutputStream;
        Handler handler = mWriterHandler;
        if (out == null || handler == null || frame == null) {
            return false;
        }
        return handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    Log.e(TAG, "write of frame " + (index + 1) + "/" + count + " failed: " + e.getMessage());
                }
            }
        });
    }

    private void broadcast(String action) {
        sendToApp(new Intent(action));
    }

    private void sendToApp(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
