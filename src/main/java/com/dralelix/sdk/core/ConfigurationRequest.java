package com.dralelix.sdk.core;

/**
 * Asks for the configuration of a unit's object that is not in the cache. This SDK knows no
 * configuration server: configurations must be cached beforehand (under "DQObject-" + objectId),
 * so the request fails with E_UNSUPPORTED.
 */
class ConfigurationRequest {

    private final DQUnit unit;
    private final ConfigurationRequestListener listener;

    ConfigurationRequest(DQUnit unit, ConfigurationRequestListener listener) {
        this.unit = unit;
        this.listener = listener;
    }

    void performRequest() {
        listener.onConfigurationRequestFailed(unit, new DQError(DQError.E_UNSUPPORTED,
                "no cached configuration for " + unit.serial + " and no configuration server"));
    }
}
