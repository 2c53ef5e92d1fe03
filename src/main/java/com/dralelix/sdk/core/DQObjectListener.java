package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Callbacks of one DQObject (DQObject.setListener). They run on the object's callback thread.
 */
public interface DQObjectListener {

    void onConnectionEstablished();

    void onConnectionFailed(DQError error);

    void onDisconnection();

    void onErrorOccurred(DQError error);

    void onPropertiesUpdated();

    /**
     * The map is the listener's own: it may change it.
     */
    void onDataReceived(Map<DQProperty, List<DQData>> updatesForTheUser);

    void onCommandRequestACKed(DQRequestType requestType, Collection<? extends DQProperty> properties);

    void onCommandRequestACKError(DQRequestType requestType, Collection<? extends DQProperty> properties, DQError error);

    void onWriteRequestACKed(Map<? extends DQProperty, ? extends DQData> propertiesAndDatas);

    void onWriteRequestACKError(Map<? extends DQProperty, ? extends DQData> propertiesAndDatas, DQError error);
}
