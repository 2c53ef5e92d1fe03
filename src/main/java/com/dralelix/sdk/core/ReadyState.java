/*
 * Protocol-manager state for an established link that moves every incoming update and outgoing
 * message onto its own background HandlerThread, so calls into the protocol manager run one at a
 * time in posting order. Construction starts the thread and queues onProtocolConnected as its
 * first task. Each hook returns whether its task was queued; after onDisconnectionOccurred quits
 * the thread and drops the handler, they all return false.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class ReadyState extends DQV2ProtocolManagerState {

    private Handler mHandler;
    private HandlerThread mHandlerThread = new HandlerThread("com.dralelix.sdk.core.ReadyState.mHandlerThread");

    ReadyState(DQV2ProtocolManager protocolManager) {
        super(protocolManager);
        // The thread must be running before getLooper() is called, because getLooper() yields null
        // for a thread that has not been started.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        postToHandler(new Runnable() {
            @Override
            public void run() {
                mProtocolManager.onProtocolConnected();
            }
        });
    }

    @Override
    boolean onDisconnectionOccurred() {
        // quit() drops queued tasks that have not yet run. Setting the handler to null makes later
        // posts return false instead of posting to a looper that has quit.
        boolean result = mHandlerThread.quit();
        mHandler = null;
        return result;
    }

    @Override
    boolean onValueUpdated(final ValueUpdatedMessage message) {
        return postToHandler(new Runnable() {
            @Override
            public void run() {
                mProtocolManager.onValueUpdated(message);
            }
        });
    }

    @Override
    boolean onTimeBufferedValueUpdated(final TimeBufferedDataRequestMessage message) {
        return postToHandler(new Runnable() {
            @Override
            public void run() {
                mProtocolManager.onTimeBufferedValueUpdated(message);
            }
        });
    }

    @Override
    boolean onFastStructuredUpdate(final FastStructuredDataMessage message) {
        return postToHandler(new Runnable() {
            @Override
            public void run() {
                mProtocolManager.onFastStructuredUpdate(message);
            }
        });
    }

    @Override
    boolean sendDataMessage(final DQV2Message message) {
        return postToHandler(new Runnable() {
            @Override
            public void run() {
                mProtocolManager.sendMessage(message);
            }
        });
    }

    private boolean postToHandler(Runnable runnable) {
        if (mHandler != null) {
            return mHandler.post(runnable);
        }
        return false;
    }
}
