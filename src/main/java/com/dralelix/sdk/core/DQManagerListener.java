package com.dralelix.sdk.core;

import java.util.List;
import java.util.Map;

/**
 * The application's view of the SDK (DQManager.setListener): discovered objects, their
 * connection changes and data, and errors. Calls come on SDK threads.
 */
public interface DQManagerListener {

    void onNewObjectDiscovered(DQObject object);

    void onObjectPropertiesUpdated(DQObject object);

    void onObjectConnected(DQObject object);

    void onObjectDisconnected(DQObject object);

    void onDataReceived(DQObject object, Map<DQProperty, List<DQData>> data);

    void onRequestACKed(DQObject object, DQRequest request);

    void onDiscoveryError(DQError error);

    void onErrorOccurred(DQError error);
}
