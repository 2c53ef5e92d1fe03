/*
 * Connects a Bluetooth classic service and a CoboParser so that whole packets reach a
 * CoboHardwareModuleListener. connectToDevice binds CoboBtClassicService on first use, and once it
 * is bound the connection callback registers a broadcast receiver and starts authentication with
 * the device and unit stored beforehand. Broadcasts from the service control the parser's
 * lifetime: authorization creates it, data broadcasts feed it, and disconnection or failure
 * destroys it. Outgoing packets are split into frames by CoboParser's static builders before going
 * to the service, and parsed incoming packets come back through the CoboParserListener callbacks,
 * which are re-posted to this module's own handler thread.
 */
package com.dralelix.cobolibrary;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.dralelix.cobolibrary.interfaces.CoboHardwareModuleListener;
import com.dralelix.cobolibrary.interfaces.CoboParserListener;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CoboHardwareModule implements CoboParserListener {

    private Context mContext;
    private CoboHardwareModuleListener mListener;

    private CoboParser mCoboParser;

    /**
     * Thread started in the constructor; its looper runs every listener callback passed through
     * postToListener.
     */
    private HandlerThread mListenerHandlerThread;
    private Handler mListenerHandler;

    private CoboBtClassicService mCoboClassicService = null;

    /**
     * Set by a successful bindService request or by onServiceConnected and cleared by
     * onServiceDisconnected; disconnect and sendData check it together with mCoboClassicService.
     */
    private boolean mIsClassicServiceRunning = false;

    /**
     * Stored together with mDevice so that onServiceConnected, which arrives asynchronously after
     * bindService, can authenticate with the device and unit of the pending connectToDevice call.
     */
    private DQUnit connectingUnit;

    BluetoothDevice mDevice;

    private final static String TAG = "CoboHardwareModule";

    public CoboHardwareModule(Context context, CoboHardwareModuleListener listener) {
        mContext = context;
        mListener = listener;

        mListenerHandlerThread = new HandlerThread("com.dralelix.cobolibrary.CoboHardwareModule.mListenerHandlerThread");
        mListenerHandlerThread.start();

        mListenerHandler = new Handler(mListenerHandlerThread.getLooper());

    }

    // BT IMPLEMENTATION
    public boolean connectToDevice(final BluetoothDevice device, final DQUnit unit) {
        // Returns false without storing anything when either is null; true otherwise only means
        // authentication started or a bind was requested, and the outcome arrives later as a
        // broadcast.
        if (device == null || mContext == null)
            return false;
        connectingUnit = unit;
        mDevice = device;

        // When the service is already bound, binding is skipped and authentication starts at once;
        // the receiver was registered when the service first connected.
        if(mCoboClassicService != null){
            mCoboClassicService.authenticateWithDevice(device, connectingUnit);
        }
        else {

            Intent serviceIntent = new Intent(mContext, CoboBtClassicService.class);
            // BIND_AUTO_CREATE creates the service if needed; on success onServiceConnected
            // finishes the connection asynchronously.
            mIsClassicServiceRunning = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!mIsClassicServiceRunning) {
                Log.d(TAG, "bindService false");
                return false;
            } else {
                Log.d(TAG, "bindService true");
            }
        }

        return true;
    }

    private static IntentFilter makeClassicUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CoboBtClassicService.ACTION_CLASSIC_DISCONNECTED);
        intentFilter.addAction(CoboBtClassicService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(CoboBtClassicService.ACTION_CLASSIC_AUTHORIZED);
        intentFilter.addAction(CoboBtClassicService.ACTION_CONNECTION_FAILED);
        return intentFilter;
    }

    /**
     * Maps each service broadcast to an event number and then acts on it: 0 disconnected, 1
     * authorized, 2 connection failed, 3 data available; unknown actions give -1, which the second
     * switch ignores.
     */
    private final BroadcastReceiver mClassicUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int ev = -1;
            switch (action) {
                case CoboBtClassicService.ACTION_CLASSIC_AUTHORIZED:{
                    ev = 1;
                    break;
                }
                case CoboBtClassicService.ACTION_CONNECTION_FAILED:{
                    ev = 2;
                    break;
                }
                case CoboBtClassicService.ACTION_CLASSIC_DISCONNECTED: {
                    ev = 0;
                    break;
                }
                case CoboBtClassicService.ACTION_DATA_AVAILABLE: {
                    ev = 3;
                    break;
                }
                default:{
                    ev = -1;
                    break;
                }
            }

            switch (ev) {
                case 0: {
                    // The parser is dropped together with the link, and a fresh one is created on
                    // the next authorization; this listener call runs directly in onReceive,
                    // unlike the posted call in case 1.
                    if(mCoboParser != null) {
                        mCoboParser.destroy();
                        mCoboParser = null;
                    }
                    mListener.onCoboHardwareModuleDisconnection();
                    break;
                }
                case 1:
                    // Each authorization starts a new parser; data broadcasts that arrive before
                    // this point are skipped by the null check in case 3.
                    mCoboParser = new CoboParser(CoboHardwareModule.this);

                    postToListener(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onCoboHardwareModuleConnection();
                        }
                    });
                    break;
                case 2:
                    if(mCoboParser != null){
                        mCoboParser.destroy();
                        mCoboParser = null;
                    }
                    // disconnect(true) tears down the binding without a second
                    // onCoboHardwareModuleDisconnection call, so the listener sees only this
                    // error.
                    mListener.onCoboHardwareModuleError(new DQError("Connection Failed"));
                    disconnect(true);
                    break;
                case 3: {
                    if (mCoboParser != null) {
                        // Raw bytes go to the parser, which calls back onPacketReceived or
                        // onCustomPacketReceived once a packet is complete.
                        mCoboParser.appendData(intent.getByteArrayExtra(CoboBtClassicService.EXTRA_DATA));
                    }
                    break;
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mCoboClassicService = ((CoboBtClassicService.LocalBinder) service).getService();
            // From API 33 the receiver is registered as not exported; registering it here, only
            // after the service is bound, pairs with the unregisterReceiver call in disconnect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                mContext.registerReceiver(mClassicUpdateReceiver, makeClassicUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            else // only senders holding the app's signature permission reach it
                mContext.registerReceiver(mClassicUpdateReceiver, makeClassicUpdateIntentFilter(),
                        mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            // Completes the request saved by connectToDevice.
            mCoboClassicService.authenticateWithDevice(mDevice, connectingUnit);
            mIsClassicServiceRunning = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mCoboClassicService = null;
            mIsClassicServiceRunning = false;
        }
    };

    /**
     * Returns false when no service is bound. The order is: tell the service to drop the link,
     * stop receiving its broadcasts, then unbind and stop it. Passing true suppresses the
     * listener's disconnection callback, as the failed-connection path does after it has already
     * reported an error.
     */
    public boolean disconnect(boolean inside_disconnection) {
        if(mCoboClassicService == null || !mIsClassicServiceRunning)
            return false;
        mCoboClassicService.disconnect();
        mContext.unregisterReceiver(mClassicUpdateReceiver);
        mContext.unbindService(mServiceConnection);
        mContext.stopService(new Intent(mContext, CoboBtClassicService.class));
        mCoboClassicService = null;

        if (!inside_disconnection){
            mListener.onCoboHardwareModuleDisconnection();
        }

        return true;
    }

    /**
     * Chooses the frame builder by content: packets recognised by isCustomDataOut have their
     * payload extracted into one frame, and all others are split into chunked frames. Returns
     * false if no service is bound or no frames result, and true after that, with any failed
     * sendNotification only logged.
     */
    public boolean sendData(byte[] packet) {
        if(mCoboClassicService == null)
            return false;

        Log.i(TAG,"Sendata To Socket");


        Vector<byte[]> frames = new Vector<>();

        if(!CoboParser.isCustomDataOut(packet)){
            frames = CoboParser.createPacketForData(packet);
        }
        else {
            frames = CoboParser.createPacketForCustomDataOut(packet);
        }
        if (frames == null || frames.size() <= 0)
            return false;

        int numFrames = frames.size();
        int i = 0;

        // Each frame is logged as hex and sent with its index and the total count; for example, a
        // 300-byte ordinary packet is sent as frames 0, 1 and 2 of 3.
        for (byte[] frame : frames) {
            StringBuilder sb = new StringBuilder(frame.length);
            for (int j = 0; j < frame.length; j++)
                sb.append(String.format("%02X ", frame[j]));

            Log.d(TAG, "Notifying " + frame.length + " bytes: " + sb.toString());

            if (mIsClassicServiceRunning) {
                if (!mCoboClassicService.sendNotification(frame, i, numFrames)) {
                    Log.e(TAG, "sendNotification returns false");
                }
            }
            i++;
        }

        return true;
    }

    /**
     * Invoked on the parser's handler thread; re-posting moves the listener call onto this
     * module's own thread.
     */
    @Override
    public void onPacketReceived(final byte[] packet) {
        postToListener(new Runnable() {
            @Override
            public void run() {
                mListener.onCoboHardwareModuleReceiveData(packet);
            }
        });
    }

    /**
     * Wraps a raw custom packet in an 8-byte header and a trailing checksum before passing it on.
     * For a 2-byte packet, index 4 holds 5 and index 7 holds 2, and the result is 11 bytes: the
     * header, the payload, then the low byte of the sum of the first 10 bytes.
     */
    @Override
    public void onCustomPacketReceived(final byte[] packet) {

        List<Byte> data = new ArrayList<>();

        // Header bytes: prefix, payload length + 3, type and payload length
        byte[] dataOut = new byte[8];
        dataOut[0] = 68;
        dataOut[1] = 81;
        dataOut[2] = 0;
        dataOut[3] = 48;
        dataOut[4] = (byte) (packet.length + 3);
        dataOut[5] = 1;
        dataOut[6] = 10;
        dataOut[7] = (byte) packet.length;

        for (int i = 0; i < dataOut.length; i++) {
            data.add(dataOut[i]);
        }

        for (int i = 0; i < packet.length; i++) {
            data.add(packet[i]);
        }

        // Checksum: low byte of the sum of all bytes
        int sum = 0x00;
        for(int i = 0; i < data.size(); i++) {
            // Masking with 0xff reads each byte as 0 to 255, so negative Java bytes add their
            // unsigned value.
            sum += data.get(i) & 0xff;
        }

        byte LSB = (byte) (sum & 0xff);

        data.add(LSB);

        final byte[] dataComplete = new byte[data.size()];

        for (int i = 0; i < dataComplete.length; i++){
            dataComplete[i] = data.get(i);
        }


        postToListener(new Runnable() {
            @Override
            public void run() {
                mListener.onCoboHardwareModuleReceiveData(dataComplete);
            }
        });
    }

    /**
     * Drops the runnable without notice when there is no handler or no listener.
     */
    private void postToListener(Runnable runnable) {
        if (mListenerHandler == null || mListener == null)
            return;
        mListenerHandler.post(runnable);
    }
}
