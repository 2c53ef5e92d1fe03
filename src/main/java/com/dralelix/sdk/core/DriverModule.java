package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.List;

/**
 * Speaks one unit protocol: it turns property requests into bytes for the unit (sent through
 * listener.sendData) and bytes from the unit into property values and events for the listener
 * (CoreLogic). getIdentifier() is the id that unit info names (ServerRequests).
 */
public abstract class DriverModule {

    protected DriverModuleListener listener;

    public DriverModule() {
    }

    public void setListener(DriverModuleListener listener) {
        this.listener = listener;
    }

    public abstract Integer getIdentifier();

    /**
     * The unit has its modules and object id: its properties, from the object's cached JSON-V1
     * configuration, are announced.
     */
    public void onDQUnitAvailable(DQUnit unit) {
        String json = SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + unit.objectId);
        List<DQProperty> properties = json != null
                ? ConfigurationJSONV1ParsingUtilities.getDraleLixPropertiesFromJSON(unit, json) : null;
        if (properties != null) {
            listener.onDQPropertiesAvailable(this, unit, properties);
        }
    }

    /** The hardware link to the unit is up. */
    public abstract void onConnection(DQUnit unit);

    /** The hardware link to the unit is down. */
    public abstract void onDisconnection(DQUnit unit);

    public abstract void onDataReceivedFromUnit(DQUnit unit, byte[] data);

    public abstract boolean readProperty(DQUnit unit, DQProperty property, boolean ack);

    public abstract boolean readProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack);

    public abstract boolean subscribeToProperty(DQUnit unit, DQProperty property, boolean ack);

    public abstract boolean subscribeToProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack);

    public abstract boolean unsubscribeFromProperty(DQUnit unit, DQProperty property, boolean ack);

    public abstract boolean unsubscribeFromProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack);

    /** Only the DQV2 protocol has fast-structured subscriptions: the others refuse them. */
    public boolean fastSubscribeToProperties(DQUnit unit, Collection<DQProperty> properties, int frequency, boolean ack) {
        return false;
    }

    public boolean fastUnsubscribeFromProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return false;
    }

    /** The unit is the property's own (property.getDralelixUnit()). */
    public abstract boolean writeToProperty(DQProperty property, DQData data, boolean ack);
}
