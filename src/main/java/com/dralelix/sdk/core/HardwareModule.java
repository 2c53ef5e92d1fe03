package com.dralelix.sdk.core;

/**
 * Moves bytes between the SDK and one kind of link (BLE, Bluetooth 2.1, MQTT...). Connection
 * events and received bytes go to the listener (CoreLogic).
 *
 * Modules of other packages join the SDK through DQManager.loadModule(Class): their class needs a
 * no-argument constructor, and getIdentifier() is the id that unit info names (ServerRequests).
 */
public abstract class HardwareModule {

    protected HardwareModuleListener listener;

    public HardwareModule() {
    }

    public void setListener(HardwareModuleListener listener) {
        this.listener = listener;
    }

    public abstract boolean connect(DQUnit unit);

    public abstract boolean disconnect(DQUnit unit);

    public abstract boolean isAvailable();

    public abstract boolean sendData(DQUnit unit, byte[] data);

    public abstract DQConnectivityType getDQConnectivityType();

    public abstract Integer getIdentifier();
}
