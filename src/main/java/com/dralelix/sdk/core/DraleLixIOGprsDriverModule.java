/*
 * Maps properties of DQIO units reached over MQTT to topic names. Received data is split at its
 * second slash into topic and payload; the part of the topic after the object id names the
 * property, and the payload becomes that property's single new value. Subscribing, unsubscribing
 * and writing go to the unit's MqttHardwareModule by property name, and fail when the unit has any
 * other hardware module. Reads always return false, and the ack flag is never used.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Driver 2: DQIO units reached through the MQTT broker (MqttHardwareModule). Properties are MQTT
 * topics "objectId/name": subscribing subscribes the topics, writing publishes the value as text
 * to "objectId/name/command", and a message on a topic is the property's new value.
 */
class DraleLixIOGprsDriverModule extends DriverModule {

    private static final String TAG = "DraleLixIOGprsDriverModule";

    @Override
    public Integer getIdentifier() {
        return 2;
    }

    @Override
    public void onConnection(DQUnit unit) {
        // Nothing to set up, so the unit is reported connected at once.
        listener.onDQUnitConnected(this, unit);
    }

    @Override
    public void onDisconnection(DQUnit unit) {
        listener.onDQUnitDisonnected(this, unit);
    }

    /**
     * MqttHardwareModule passes "objectId/name/" followed by the message's payload.
     */
    @Override
    public void onDataReceivedFromUnit(DQUnit unit, byte[] data) {
        // Scans to just past the second '/': for "12/temp/21.5" index ends at 8, topic is
        // "12/temp" and the payload is "21.5".
        int slashes = 0;
        int index = 0;
        while (index < data.length && slashes < 2) {
            if (data[index++] == '/') {
                slashes++;
            }
        }
        // With fewer than two slashes the topic is the whole data minus its last byte, and the
        // payload is empty.
        String topic = new String(data, 0, Math.max(0, index - 1));
        // A topic without a slash gives indexOf -1, so the whole topic is taken as the name.
        String name = topic.substring(topic.indexOf('/') + 1);
        DQObject object = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
        // An unknown object or property name is logged and the message dropped.
        DQProperty property = object != null ? object.getPropertiesByName().get(name) : null;
        if (property == null) {
            DQLog.w(TAG, "Message on unknown topic {}", topic);
            return;
        }
        Map<DQProperty, List<DQData>> values = new HashMap<>();
        // The payload bytes are passed unparsed as one DQData.
        values.put(property, new ArrayList<>(Collections.singletonList(
                new DQData(Arrays.copyOfRange(data, index, data.length)))));
        listener.onDQPropertyValueUpdate(object, values);
    }

    private MqttHardwareModule getMqtt(DQUnit unit) {
        // Null unless the unit's hardware module is the MQTT one; the callers treat null as
        // failure.
        return unit.hardwareModule instanceof MqttHardwareModule ? (MqttHardwareModule) unit.hardwareModule : null;
    }

    private static String[] names(Collection<DQProperty> properties) {
        String[] names = new String[properties.size()];
        int i = 0;
        for (DQProperty property : properties) {
            // The names are the topic parts after the object id.
            names[i++] = property.getName();
        }
        return names;
    }

    @Override
    public boolean readProperty(DQUnit unit, DQProperty property, boolean ack) {
        // There is no read over MQTT: values arrive only on subscribed topics.
        return false;
    }

    @Override
    public boolean readProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return false;
    }

    @Override
    public boolean subscribeToProperty(DQUnit unit, DQProperty property, boolean ack) {
        return subscribeToProperties(unit, Collections.singletonList(property), ack);
    }

    @Override
    public boolean subscribeToProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        MqttHardwareModule mqtt = getMqtt(unit);
        // Only the names go to the module; the unit and ack are not passed.
        return mqtt != null && mqtt.subscribeToProperties(names(properties));
    }

    @Override
    public boolean unsubscribeFromProperty(DQUnit unit, DQProperty property, boolean ack) {
        return unsubscribeFromProperties(unit, Collections.singletonList(property), ack);
    }

    @Override
    public boolean unsubscribeFromProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        MqttHardwareModule mqtt = getMqtt(unit);
        return mqtt != null && mqtt.unsubscribeToProperties(names(properties));
    }

    @Override
    public boolean writeToProperty(DQProperty property, DQData data, boolean ack) {
        DQUnit unit = property.getDralelixUnit();
        MqttHardwareModule mqtt = getMqtt(unit);
        if (mqtt == null) {
            return false;
        }
        Map<String, String> values = new HashMap<>();
        // The raw bytes become text in the platform's default charset before publishing.
        values.put(property.getName(), new String(data.getRawValue()));
        return mqtt.writeData(unit, values);
    }
}
