package com.dralelix.sdk.core;

/**
 * Marks a unit that is reached through the MQTT broker; the identifier is the unit's serial.
 */
public class MqttIdentifier extends HardwareIdentifier {

    private final String serial;

    public MqttIdentifier(String serial) {
        this.serial = serial;
    }

    @Override
    public Object getDeviceIdentifier() {
        return serial;
    }
}
