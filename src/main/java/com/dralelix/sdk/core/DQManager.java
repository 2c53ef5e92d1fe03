package com.dralelix.sdk.core;

import android.content.Context;
import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.util.List;
import java.util.Map;

/**
 * The way into the SDK from outside its package.
 *
 * Use: init(Context) once, setListener(..), loadModule(..) for the discoverers, hardware modules
 * and driver modules of other packages, then startDiscovery(). Discovered objects, their
 * connection changes and their data come to the listener; each DQObject also has its own
 * listener (DQObject.setListener).
 */
public enum DQManager {

    MAIN_INSTANCE;

    private static final String TAG = "DQManager";

    private volatile DQManagerListener listener;

    /**
     * Gives the SDK the application Context (cache, Bluetooth, services).
     */
    public void init(Context context) throws DQNullContextException {
        SharedObjects.MAIN_INSTANCE.setAppCtx(context != null ? context.getApplicationContext() : null);
    }

    public void setListener(DQManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Adds a Discoverer (constructor taking a DiscovererListener), a HardwareModule or a
     * DriverModule (no-argument constructors) to the SDK. A loaded discoverer takes part in
     * startDiscovery().
     *
     * @return false if the class is none of these, can't be built, or its identifier is taken
     */
    public boolean loadModule(Class<?> moduleClass) {
        boolean loaded = SharedObjects.MAIN_INSTANCE.loadModule(moduleClass);
        DQLog.i(TAG, "Loading module {}: {}", moduleClass.getName(), loaded);
        return loaded;
    }

    /**
     * Starts every enabled discoverer whose connectivity type is enabled.
     */
    public void startDiscovery() {
        SparseArray<Discoverer> discoverers = SharedObjects.MAIN_INSTANCE.enabledDiscoverers;
        for (int i = 0; i < discoverers.size(); i++) {
            Discoverer discoverer = discoverers.valueAt(i);
            DQConnectivityType type = discoverer.getDQConnectivityType();
            if (type == null || type.isEnabled) {
                discoverer.startDiscovering();
            }
        }
    }

    public void stopDiscovery() {
        SparseArray<Discoverer> discoverers = SharedObjects.MAIN_INSTANCE.enabledDiscoverers;
        for (int i = 0; i < discoverers.size(); i++) {
            discoverers.valueAt(i).stopDiscovering();
        }
    }

    // ========== Callbacks from CoreLogic and DQObject, handed on to the listener ==========

    void onNewObjectDiscovered(DQObject object) {
        DQLog.d(TAG, "New DQObject discovered: {} ({})", object.getName(), object.getObjectId());
        DQManagerListener l = listener;
        if (l != null) {
            l.onNewObjectDiscovered(object);
        }
    }

    void onObjectPropertiesUpdated(DQObject object) {
        DQManagerListener l = listener;
        if (l != null) {
            l.onObjectPropertiesUpdated(object);
        }
    }

    void onObjectConnected(DQObject object) {
        DQManagerListener l = listener;
        if (l != null) {
            l.onObjectConnected(object);
        }
    }

    void onObjectDisonnected(DQObject object) {
        DQManagerListener l = listener;
        if (l != null) {
            l.onObjectDisconnected(object);
        }
    }

    void onDataReceived(DQObject object, Map<DQProperty, List<DQData>> data) {
        DQManagerListener l = listener;
        if (l != null) {
            l.onDataReceived(object, data);
        }
    }

    void onRequestACKed(DQObject object, DQRequest request) {
        DQManagerListener l = listener;
        if (l != null) {
            l.onRequestACKed(object, request);
        }
    }

    void onDiscoveryError(DQError error) {
        DQManagerListener l = listener;
        if (l != null) {
            l.onDiscoveryError(error);
        }
    }

    void onErrorOccurred(DQError error) {
        DQManagerListener l = listener;
        if (l != null) {
            l.onErrorOccurred(error);
        }
    }
}
