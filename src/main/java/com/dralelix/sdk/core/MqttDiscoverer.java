package com.dralelix.sdk.core;

/**
 * Discoverer 3, for units reached through the MQTT broker (MqttHardwareModule). How such units
 * are found is not defined for this SDK yet: discovery finds nothing.
 */
class MqttDiscoverer extends Discoverer {

    MqttDiscoverer(DiscovererListener listener) {
        super(listener);
    }

    @Override
    public void startDiscovering() {
    }

    @Override
    public void stopDiscovering() {
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return DQConnectivityType.Mqtt;
    }

    @Override
    public Integer getIdentifier() {
        return 3;
    }
}
