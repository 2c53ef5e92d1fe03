package com.dralelix.sdk.core;

/**
 * Finds DQUnits on one transport and reports each one, with its serial and the identifier the
 * hardware module needs to reach it, to the listener (CoreLogic).
 *
 * Modules of other packages join the SDK through DQManager.loadModule(Class): their class needs a
 * constructor taking a DiscovererListener, and getIdentifier() must differ from the ids in use
 * (0 TestDiscoverer, 1 BLEDiscoverer, 2 Bluetooth21Discoverer, 3 MqttDiscoverer).
 */
public abstract class Discoverer {

    protected DiscovererListener listener;

    public Discoverer(DiscovererListener listener) {
        this.listener = listener;
    }

    public abstract void startDiscovering();

    public abstract void stopDiscovering();

    public abstract DQConnectivityType getDQConnectivityType();

    public abstract Integer getIdentifier();
}
