/*
 * Singleton that answers unit-info and object-info requests for CoreLogic, which it uses as its
 * listener. Unit info is posted to a background HandlerThread, where the hardware and driver type
 * lists are derived from characters of the serial. Object info comes from the SharedPreferences
 * cache when a stored entry parses, and otherwise from a ConfigurationRequest whose listener
 * parses, reports and caches the response. Two pending lists keep a serial or id from being
 * requested twice at once and are cleared when an answer is processed.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.DQLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Performs and receives info requests for units and objects,
 * answering from the cache or asking the server.
 */
enum ServerRequests {

    MAIN_INSTANCE;

    private static String TAG = "ServerRequests";
    /**
     * Copy-on-write lists, because callers add entries on their own threads while the handler
     * thread and the request listener remove them.
     */
    CopyOnWriteArrayList<String> dqUnitsPendingRequests;
    CopyOnWriteArrayList<String> dqObjectsPendingRequests;
    ServerRequestsListener listener;

    private Handler mHandler;
    private HandlerThread mHandlerThread = new HandlerThread("com.dralelix.sdk.core.ServerRequests.mHandlerThread");

    ServerRequests() {
        listener = CoreLogic.MAIN_INSTANCE;
        dqUnitsPendingRequests = new CopyOnWriteArrayList<>();
        dqObjectsPendingRequests = new CopyOnWriteArrayList<>();
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    boolean getDQUnitInfoForSerial(String serial) {
        // A serial that is already pending is refused with false rather than queued a second time.
        if (dqUnitsPendingRequests.contains(serial)) {
            return false;
        }

        dqUnitsPendingRequests.add(serial);
        int retries = 0;
        // The constructor sets mHandler before any call, so this loop is normally skipped.
        // Otherwise it polls every 100 ms and gives up after eleven polls, removing the serial so
        // that a later call can retry.
        while (mHandler == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                dqUnitsPendingRequests.remove(serial);
                return false;
            }
            if (retries >= 10 && mHandler == null) {
                dqUnitsPendingRequests.remove(serial);
                return false;
            }
            retries++;
        }
        // The lookup runs on the handler thread after 10 ms, and the caller learns the result only
        // through the listener.
        mHandler.postDelayed(new InfoRequstRunnable(serial, listener), 10);
        return true;
    }

    boolean getDQObjectInfoForId(String id) {
        if (dqObjectsPendingRequests.contains(id)) {
            return false;
        }
        boolean success = false;

        // put new object in pending requests array
        dqObjectsPendingRequests.add(id);
        DQUnit unit = SharedObjects.MAIN_INSTANCE.obtainDQUnitFromSerial(id);

        // check if info for received id exists in cache
        String jsonString = SharedObjects.MAIN_INSTANCE.readStringFromCache(
                "DQObject-" + id);
        // A cached entry counts only if it parses. A missing or unparsable entry is deleted and
        // the server is asked instead.
        if (jsonString != null && updateObjectInfoFromJSON(id, jsonString)) {
            DQLog.i(TAG, "using cached info for object with id '" + id + "'");
        } else {
            DQLog.i(TAG, "no info found for object with id '" + id + "' " +
                    "(or error occurred while reading/parsing it). Asking server");
            // remove broken cache for unit
            SharedObjects.MAIN_INSTANCE.deleteCache("DQObject-" + id);

            // ask backend API for object info
            ConfigurationRequest request = new ConfigurationRequest(unit, new MyConfigRequestListener());
            request.performRequest();
        }
        // Returns true in both branches, meaning only that the request was accepted; a server
        // answer arrives later through MyConfigRequestListener.
        success = true;

        return success;
    }

    /**
     * Removes the id from the pending list before parsing, then reports to the listener only when
     * parsing succeeds.
     */
    boolean updateObjectInfoFromJSON(String id, String jsonString) {
        dqObjectsPendingRequests.remove(id);
        DQObject dqObject = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(id);
        boolean success = false;

        if (dqObject != null) {
            success = ConfigurationJSONV1ParsingUtilities.updateDQObjectInfoFromJSON(dqObject, jsonString);
        }

        if (success) {
            listener.onDQObjectInfoReceived(dqObject);
        }
        return success;
    }

    private static class InfoRequstRunnable implements Runnable {

        /**
         * Weak references: if the serial string is gone when the task runs, it returns without
         * touching the pending list, and if the listener is gone, nothing is reported.
         */
        private final WeakReference<String> mSerial;
        private final WeakReference<ServerRequestsListener> mListener;

        InfoRequstRunnable(String serial, ServerRequestsListener listener) {
            this.mSerial = new WeakReference<>(serial);
            this.mListener = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            if (mSerial == null || mSerial.get() == null) {
                return;
            }

            String serial = mSerial.get();

            // remove from pending list
            ServerRequests.MAIN_INSTANCE.dqUnitsPendingRequests.remove(serial);

            // name is the serial itself, hts and dts are derived from the serial
            String name = serial;
            ArrayList<Integer> htArray = new ArrayList<>();
            ArrayList<Integer> dtArray = new ArrayList<>();

            // check which ht and dt should be assigned depending on the serial
            if (serial.charAt(3) == '1') {
                htArray.add(3);
                dtArray.add(2);
            } else if (serial.charAt(0) == '3') {
                htArray.add(10);
                dtArray.add(3);
            } else if (serial.charAt(1) == '1') {
                htArray.add(11);
                htArray.add(2);
                dtArray.add(1);
            } else {
                htArray.add(1);
                htArray.add(2);
                dtArray.add(1);
            }

            // return the info to the listener
            if (mListener != null && mListener.get() != null) {
                mListener.get().onDQUnitInfoReceived(serial, name, htArray, dtArray);
            }
        }
    }

    class MyConfigRequestListener implements ConfigurationRequestListener {

        public MyConfigRequestListener() {
        }

        @Override
        public void onConfigurationReceived(DQUnit unit, String response) {
            // The unit's serial is used as the object id.
            DQObject dqObject = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(unit.serial);
            boolean success = false;

            if (dqObject != null) {
                success = updateObjectInfoFromJSON(dqObject.getObjectId(), response);
            }

            if (success) {
                // put info in cache only if we succeeded getting it
                DQLog.i(TAG, "caching info for object with id '" + unit.serial + "'");
                SharedObjects.MAIN_INSTANCE.saveToCache("DQObject-" + unit.serial, response);
            }
        }

        @Override
        public void onConfigurationRequestFailed(DQUnit unit, DQError error) {
            String id = unit.serial;
            // Only a request that is still pending is reported, and always as a timeout error,
            // whatever error arrived.
            if (dqObjectsPendingRequests.contains(id)) {
                dqObjectsPendingRequests.remove(id);
                listener.onRequestErrorForDQObjectId(id, new DQError(DQError.E_TIMEOUT));
            }
        }
    }
}
