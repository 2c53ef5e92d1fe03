/*
 * Schedules each timeout as a Runnable on a Handler bound to the main looper, so it fires on the
 * main thread unless it is stopped first. The caller must stop the matching timer when the connect
 * or disconnect completes, or the failure is reported after success.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.Looper;

import com.dralelix.sdk.utils.DQLog;

/**
 * The connect and disconnect timeouts of a DQObject. A connect that has not completed in
 * T_CONNECT fails with E_TIMEOUT (listener.onConnectionFailed); a disconnect that has not
 * completed in T_DISCONNECT is reported as an E_TIMEOUT error (listener.onErrorOccurred).
 */
class DQObjectTimersHandler {

    private static final String TAG = "DQObjectTimersHandler";
    /**
     * Milliseconds, as postDelayed takes them: 10000 is 10 seconds.
     */
    static final int T_CONNECT = 10000;
    static final int T_DISCONNECT = 10000;

    private final DQObject object;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            DQLog.w(TAG, "Connection to DQObject {} timed out", object.getObjectId());
            // Read once into a local so that a listener cleared meanwhile is not dereferenced
            // after the null check.
            DQObjectListener listener = object.listener;
            if (listener != null) {
                listener.onConnectionFailed(new DQError(DQError.E_TIMEOUT, "connecting to " + object.getObjectId()));
            }
        }
    };

    private final Runnable disconnectTimeout = new Runnable() {
        @Override
        public void run() {
            DQLog.w(TAG, "Disconnection from DQObject {} timed out", object.getObjectId());
            DQObjectListener listener = object.listener;
            if (listener != null) {
                listener.onErrorOccurred(new DQError(DQError.E_TIMEOUT, "disconnecting from " + object.getObjectId()));
            }
        }
    };

    DQObjectTimersHandler(DQObject object) {
        this.object = object;
    }

    void startConnectTimer() {
        // Any pending timeout is removed first, so a restart moves the deadline instead of queuing
        // a second failure.
        handler.removeCallbacks(connectTimeout);
        handler.postDelayed(connectTimeout, T_CONNECT);
    }

    void stopConnectTimer() {
        handler.removeCallbacks(connectTimeout);
    }

    void startDisconnectTimer() {
        handler.removeCallbacks(disconnectTimeout);
        handler.postDelayed(disconnectTimeout, T_DISCONNECT);
    }

    void stopDisconnectTimer() {
        handler.removeCallbacks(disconnectTimeout);
    }
}
