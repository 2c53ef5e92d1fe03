package com.dralelix.sdk.core;

/**
 * Hardware module 0: no link. Nothing names it in unit info, so no unit uses it; it connects to
 * nothing and sends nothing.
 */
class TestHardwareModule extends HardwareModule {

    @Override
    public boolean connect(DQUnit unit) {
        return false;
    }

    @Override
    public boolean disconnect(DQUnit unit) {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean sendData(DQUnit unit, byte[] data) {
        return false;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return null;
    }

    @Override
    public Integer getIdentifier() {
        return 0;
    }
}
