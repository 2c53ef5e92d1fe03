/*
 * Links DQV2 units to the listener through each unit's DQV2ProtocolManager. On connection it
 * starts the CIAO handshake, and the unit is reported connected only when the manager later calls
 * onProtocolConnected. Received bytes go straight to the manager, which calls back
 * onValuesReceived and sendPacket; writes and fast-structured requests are handed to the manager
 * as messages. Properties are built when the unit becomes available, from the object's
 * configuration read from the cache.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Driver of the units that speak the DraleLix protocol version 2 (driver id 3), through each
 * unit's DQV2ProtocolManager.
 *
 * Properties come from the object's cached JSON-V1 configuration (ConfigurationJSONV1ParsingUtilities).
 * Values arrive as value updates (0x30) and fast-structured data (0x28/0x29); writes go as 0x27.
 * The protocol has no read, subscribe or acknowledgement messages: those requests are refused
 * and acknowledgements are never sent.
 */
class DraleLixV2DriverModule extends DriverModule {

    private static final String TAG = "DraleLixV2DriverModule";
    static final int IDENTIFIER = 3;

    @Override
    public Integer getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public void onDQUnitAvailable(DQUnit unit) {
        // The cache key is "DQObject-" plus the object id; with no entry no properties are
        // offered, and only a warning is logged.
        String json = SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + unit.objectId);
        if (json == null) {
            DQLog.w(TAG, "No configuration cached for object {}: unit {} has no properties yet", unit.objectId,
                    unit.serial);
            return;
        }
        List<DQProperty> properties = ConfigurationJSONV1ParsingUtilities.getDraleLixPropertiesFromJSON(unit, json);
        // A null from the parser means the cached JSON couldn't be used, which is reported as a
        // driver error.
        if (properties == null) {
            listener.onDriverError(this, unit, new DQError(DQError.E_GENERIC, "bad configuration for " + unit.objectId));
            return;
        }
        listener.onDQPropertiesAvailable(this, unit, properties);
    }

    @Override
    public void onConnection(DQUnit unit) {
        // The listener isn't told of the connection here; if the CIAO can't be sent, only an error
        // is reported.
        if (!unit.protocolManager.startHandshake(this)) {
            listener.onDriverError(this, unit, new DQError(DQError.E_GENERIC, "CIAO not sent to " + unit.serial));
        }
    }

    @Override
    public void onDisconnection(DQUnit unit) {
        // The manager hears of the disconnection before the listener does.
        unit.protocolManager.onDisconnection();
        listener.onDQUnitDisonnected(this, unit);
    }

    @Override
    public void onDataReceivedFromUnit(DQUnit unit, byte[] data) {
        // Framing and decoding are left to the manager, which calls back the methods below.
        unit.protocolManager.onDataReceived(data);
    }

    // ========== From the protocol manager ==========

    void onProtocolConnected(DQUnit unit) {
        // Called by the manager once the handshake has finished.
        listener.onDQUnitConnected(this, unit);
    }

    void onValuesReceived(DQUnit unit, Map<DQProperty, List<DQData>> values) {
        DQObject object = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
        // Values for a unit whose object isn't registered are logged and dropped.
        if (object == null) {
            DQLog.w(TAG, "Values from unit {} of no registered object", unit.serial);
            return;
        }
        listener.onDQPropertyValueUpdate(object, values);
    }

    boolean sendPacket(DQUnit unit, byte[] packet) {
        // The manager's frames leave through the listener, like those of the other drivers.
        return listener.sendData(unit, packet);
    }

    // ========== Requests ==========

    @Override
    public boolean readProperty(DQUnit unit, DQProperty property, boolean ack) {
        // Each refused request logs a warning and returns false.
        return unsupported("read");
    }

    @Override
    public boolean readProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return unsupported("read");
    }

    @Override
    public boolean subscribeToProperty(DQUnit unit, DQProperty property, boolean ack) {
        return unsupported("subscribe");
    }

    @Override
    public boolean subscribeToProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return unsupported("subscribe");
    }

    @Override
    public boolean unsubscribeFromProperty(DQUnit unit, DQProperty property, boolean ack) {
        return unsupported("unsubscribe");
    }

    @Override
    public boolean unsubscribeFromProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return unsupported("unsubscribe");
    }

    /**
     * Asks the unit for the readable properties with a channel, at the given rate, as
     * fast-structured data (0x28).
     */
    @Override
    public boolean fastSubscribeToProperties(DQUnit unit, Collection<DQProperty> properties, int frequency, boolean ack) {
        // Keyed by read identifier: two properties with the same read id keep only the last, and
        // properties without a read configuration are skipped silently.
        SparseArray<DraleLixProperty> byReadId = new SparseArray<>();
        for (DQProperty property : properties) {
            if (property instanceof DraleLixProperty && ((DraleLixProperty) property).getReadPropConf() != null) {
                DraleLixProperty dlProperty = (DraleLixProperty) property;
                byReadId.put(dlProperty.getReadPropConf().identifier, dlProperty);
            }
        }
        FastStructuredReqMessage request = new FastStructuredReqMessage(byReadId, frequency, true, unit);
        // A null payload is taken to mean no property could be included, so nothing is sent.
        if (request.getRawPayload() == null) {
            DQLog.w(TAG, "None of the {} properties has a channel for fast-structured data", properties.size());
            return false;
        }
        return unit.protocolManager.sendDataMessage(request);
    }

    @Override
    public boolean fastUnsubscribeFromProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        // Stopping sends the same request type with no properties, rate 0 and false; the
        // properties and ack arguments are not used.
        return unit.protocolManager.sendDataMessage(new FastStructuredReqMessage(null, 0, false, unit));
    }

    @Override
    public boolean writeToProperty(DQProperty property, DQData data, boolean ack) {
        if (!(property instanceof DraleLixProperty) || ((DraleLixProperty) property).getWritePropConf() == null) {
            DQLog.w(TAG, "DQProperty {} has no write configuration", property.getName());
            return false;
        }
        DQUnit unit = property.getDralelixUnit();
        int writeId = ((DraleLixProperty) property).getWritePropConf().identifier;
        // The write id and raw value go as one WriteValueMessage; ack is not used.
        return unit.protocolManager.sendDataMessage(new WriteValueMessage(writeId, data.getRawValue()));
    }

    private boolean unsupported(String request) {
        // Shared by all refused requests; the argument only names the request in the log.
        DQLog.w(TAG, "The DQV2 protocol has no {} request: values come as unit updates", request);
        return false;
    }
}
