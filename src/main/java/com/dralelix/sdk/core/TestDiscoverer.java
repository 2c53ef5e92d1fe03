package com.dralelix.sdk.core;

/**
 * Discoverer 0, for units reached by TestHardwareModule. Such units are announced by the code
 * that drives the test (listener.onDQUnitDiscovered); discovery itself finds nothing.
 */
class TestDiscoverer extends Discoverer {

    TestDiscoverer(DiscovererListener listener) {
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
        return null;
    }

    @Override
    public Integer getIdentifier() {
        return 0;
    }
}
